/*
 * Runs the per-tick behaviour of a family of map actors, choosing one routine per actor from
 * ActorTable.behaviorTypes by class id, and only after the base Actor update succeeds. Each
 * routine begins with a one-time setup pass while flag 0x40080000 is set: it copies table values
 * into timers, attributes or fields and then clears the flag. After setup, a small state machine
 * runs, keyed on actionState or actionIndex. Routines read the shared GameCanvas.hero and the
 * static scratch boxes Actor.boxA and Actor.boxB, so a box must be used before the next read
 * refills it. Most routines despawn the actor once the current animation reports flag 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map objects whose behaviour is chosen by the class's state code.
 */
public final class Creature extends Actor {
    
    /**
     * Animation index the drag cycle switches to while the hero is at the block. It is loaded from
     * the table on setup, and a value of 0 turns the proximity check off.
     */
    public int dragAnim = 0;
    
    /**
     * Set on the first tick the hero's box overlaps this block in updateTriggered. From then on
     * the block integrates its own motion until it despawns.
     */
    private boolean activated;
    
    /**
     * Counts ticks of hero overlap for updateBreakableWall. It is reset to 0 on setup, and the
     * wall gives way once it exceeds 5.
     */
    private byte hitCount = 0;
    
    // Saved wall position
    private short[] savedBox       = new short[4];
    
    public final void reset() {
        // Only actors whose table flag 8 is set get their motion reset and collision bits
        // 0x1000001 ORed in. The base reset runs afterwards for every actor.
        if (hasTableFlag(8)) {
            resetMotion();
            
            collisionFlags |= 0x1000001;
        }
        
        super.reset();
    }
    
    public final boolean update() {
        // Returns false
        // if deactivated
        if (!super.update()) {
            return false;
        }
        
        // Dispatches on the behaviour code. A code not listed here gets only the base update and
        // still returns true.
        switch (ActorTable.behaviorTypes[classId]) {
            case 0x00000008:// Collectibles
                updateCollectGold();
                break;
            case 0x00000067:// Go back
                updateRetreat();
                break;
            case 0x00000068:
                activateOthers();
                break;
            case 0x000000cb:
                updateBreakableWall();
                break;
            case 0x00000007:// Falling
                updateFalling();
                break;
            case 0x000000d5:
                updateMover();
                break;
            case 0x000000ca:
                updateCarrier();
                break;
            case 0x000000de:
                updateDraggable();
                break;
            case 0x00000003:// Camera zone
                updateCameraZone();
                break;
            case 0x00000009:
                spawnChildren();
                break;
            case 0x000003e8:
                updateExit();
                break;
            case 0x000000cc:
                updateTriggered();
                break;
        }
        
        return true;
    }
    
    // Logic for moving blocks
    public final void updateDraggable() {
        // The drag cycle runs through states 20, 21, 22, 23 and back to 20 (0x14 to 0x17). Setup
        // places the block in state 20 with animation 0.
        if (hasFlag(0x40080000)) {
            dragAnim = getTableValue(0x0000400F);
            
            // First state
            changeState(20);
            
            setAnimation(0);
            
            clearFlags(0x40080000);
            
            return;
        }
        
        switch (actionState) {
            // Idle
            case 0x00000014:
            
                // The proximity box reaches 30 to either side and 10 above and below the block's
                // whole-unit position, after the 8 fractional bits are shifted off. With the block
                // at 100,100 it spans 70,90 to 130,110 and is tested against the hero's box 1.
                GameCanvas.hero.readBox(1, Actor.boxB);
                // Player is standing close to the brick
                if (dragAnim != 0 && Collision.rectsOverlap(new short[] { (short) ((posX >> 8) - 30), (short) ((posY >> 8) - 10),
                (short) ((posX >> 8) + 30), (short) ((posY >> 8) + 10) }, Actor.boxB))
                {
                    changeState(21);
                    
                    setAnimation(1);
                    
                    return;
                }
                
                break;
            // Player is near; wait for the animation to finish
            case 0x00000015:
                // Flag 4 on the current animation moves the block into state 22 and swaps in the
                // table-chosen dragAnim.
                if (animation.hasFlag(4)) {
                    changeState(22);
                    
                    setAnimation(dragAnim);
                    
                    return;
                }
                
                break;
            // Dragging block
            case 0x00000016:
            
                // Uses the same 60 by 20 box as state 20. Leaving it plays animation 2, and the
                // block waits for flag 4 before returning to idle.
                GameCanvas.hero.readBox(1, Actor.boxB);
                // Player is declared as having left the block
                if (!Collision.rectsOverlap(new short[] { (short) ((posX >> 8) - 30), (short) ((posY >> 8) - 10),
                (short) ((posX >> 8) + 30), (short) ((posY >> 8) + 10) }, Actor.boxB))
                {
                    changeState(23);
                    
                    setAnimation(2);
                    
                    return;
                }
                
                break;
            // Player has left block step away
            case 0x00000017:
                if (animation.hasFlag(4)) {
                    changeState(20);
                    setAnimation(0);
                }
                
                break;
        }
    }
    
    // Entity moves along
    private void updateMover() {
        // Set parameters from the table
        if (hasFlag(0x40080000)) {
            clearFlags(0x40080000);
            
            timers[0] = getTableValue(0x00004013);
            
            timers[1] = getTableValue(0x0000400F);
            
            timers[2] = getTableValue(0x00004010);
            
            timers[3] = getTableValue(0x00004011);
            
            timers[4] = getTableValue(0x00004012);
            
            // Modes 0 and 1 get vertical limits: timers[5] is the start height and timers[6] lies
            // timers[2] units toward smaller y. For example, start 200 with timers[2] = 40 gives
            // 160.
            if (timers[3] == 0 || timers[3] == 1) {
                // The ceiling and floor
                timers[7] = -1;
                timers[5] = prevY >> 8;
                timers[6] = (prevY >> 8) + (timers[2] * timers[7]);
            }
            
            // First state
            changeState(1);
            
            return;
        }
        
        // Hero collision is resolved every tick, before any movement of this platform.
        GameCanvas.hero.handleCollision(this);
        
        // Add step to counter
        waitTimer += getTickStep();
        
        switch (actionState) {
            // Moving
            case 1:
                // timers[7] still holds the previous tick's direction, where -1 moves toward
                // smaller y. Moving with +1, posY is held at timers[5]; moving with -1, it is held
                // at timers[6]. Both limits are converted back to fixed point with << 8.
                if (timers[7] == 1) {
                    if ((timers[3] == 1 || timers[3] == 0) && posY >= timers[5] << 8) {
                        posY = timers[5] << 8;
                    }
                } else {
                    if ((timers[3] == 1 || timers[3] == 0) && posY <= timers[6] << 8) {
                        posY = timers[6] << 8;
                    }
                }
                
                break;
        }
        
        // Player is standing on this
        if (GameCanvas.hero.standingOn != null) {
            // While the hero stands here, velY becomes (|timers[1]| * -1) << 8, so a speed of 3
            // gives -768. The hero's y is then set to posY plus box edge 1 so it rides along.
            if (GameCanvas.hero.standingOn == this) {
                setAnimation(1);
                timers[7] = -1;
                
                velY = Math.abs(timers[1]) * timers[7] << 8;
                advanceMotion();
                GameCanvas.hero.posY = posY + (animation.boxEdges[1] << 8);
                
                // Modes 2 and 3 pass the platform's horizontal velocity to the hero, but action
                // state 0 overrides that with 0.
                if (timers[3] == 2 || timers[3] == 3) {
                    GameCanvas.hero.pendingVx = velX;
                }
                
                if (actionState == 0) {
                    GameCanvas.hero.pendingVx = 0;
                }
                
                return;
            }
        }
        
        // Not carrying the player
        setAnimation(0);
        
        // Without a rider the direction flips to 1, so the platform moves back toward timers[5] at
        // the same speed.
        timers[7] = 1;
        
        velY = Math.abs(timers[1]) * timers[7] << 8;
        advanceMotion();
    }
    
    // Block that starts moving once the player touches it
    public final void updateTriggered() {
        // Setup only clears activated, so a fresh block waits for contact.
        if (hasFlag(0x40080000)) {
            clearFlags(0x40080000);
            
            // The player has not landed on this block
            activated = false;
            
            return;
        }
        
        // Both boxes are refilled every tick: boxA from this actor's table entry and boxB from the
        // hero's box 1.
        Actor.readBoxFromTable(actorId, Actor.boxA);
        
        GameCanvas.hero.readBox(1, Actor.boxB);
        
        // The !activated test keeps animation 1 from restarting on later overlaps.
        if (Collision.rectsOverlap(Actor.boxA, Actor.boxB) && !activated) {
            // Player has landed on the block
            setAnimation(1);
            
            activated = true;
        }
        
        if (activated) {
            // Position advances by the current velocity before acceleration is added, so the first
            // moving tick uses the starting velocity unchanged.
            posX += velX;
            posY += velY;
            velX += accelX;
            velY += accelY;
        }
        
        // An activated block despawns as soon as its animation reports flag 4.
        if (activated && animation.hasFlag(4)) {
            despawn(false);
        }
    }
    
    // Wall that opens after repeated contact
    public final void updateBreakableWall() {
        if (hasFlag(0x40080000)) {
            clearFlags(0x40080000);
            
            // Setup takes box 1, shifts its first two coordinates by 16 and marks that area on the
            // map with value 10.
            readBox(1, Actor.boxB);
            
            Actor.boxB[1] += 16;
            Actor.boxB[0] += 16;
            
            // Save the marked box
            for (int i = 0; i < 4; i++) {
                // boxB is a shared scratch array that other calls overwrite, so a private copy is
                // kept for unmarking in state 2.
                savedBox[i] = Actor.boxB[i];
            }
            
            MapRenderer.map.markBox(Actor.boxB, 10, true);
            
            changeState(0);
            
            hitCount = 0;
            
            return;
        }
        
        // Reference to player
        Hero me = GameCanvas.hero;
        
        switch (actionState) {
            // Watching; wait for an impact
            case 0:
                //touch player
                if (overlapsActor(me)) {
                    // The count grows on every tick of overlap, not once per separate touch, so
                    // six overlapping ticks in total move the wall to state 1.
                    hitCount++;
                    if (hitCount > 5) {
                        changeState(1);
                        setAnimation(1);
                    }
                }
                break;
            // Prompt
            case 1:
                // Advancing needs both animation flag 4 and the hero still overlapping; otherwise
                // the wall stays in state 1.
                if (animation.hasFlag(4) && overlapsActor(me)) {
                    changeState(2);
                    
                    animation.clearFlag(8);
                }
                
                break;
            // Clear the marked box
            case 2:
                // Unmarks the area saved at setup by passing -1 and false, then starts the final
                // animation.
                MapRenderer.map.markBox(savedBox, -1, false);
                
                changeState(3);
                
                setAnimation(2);
                
                break;
            case 3:
                // State 3 moves with applyMotion until flag 4, then clears animation flag 8 and
                // despawns.
                applyMotion();
                
                if (animation.hasFlag(4)) {
                    animation.clearFlag(8);
                    despawn(false);
                }
                
                break;
        }
    }
    
    // Camera zone
    public final void updateCameraZone() {
        if (hasFlag(0x40080000)) {
            // Setup reads ten consecutive table values into timers[0..9]. timers[5] enables the
            // enemy check over the ids in timers[6..9], and a nonzero timers[4] selects camera
            // clamping instead of the mode switch.
            timers[0] = getTableValue(0x0000400F);
            timers[1] = getTableValue(0x00004010);
            timers[2] = getTableValue(0x00004011);
            timers[3] = getTableValue(0x00004012);
            timers[4] = getTableValue(0x00004013);
            timers[5] = getTableValue(0x00004014);
            timers[6] = getTableValue(0x00004015);
            timers[7] = getTableValue(0x00004016);
            timers[8] = getTableValue(0x00004017);
            timers[9] = getTableValue(0x00004018);
            
            clearFlags(0x40080000);
        }
        
        // Zone stays until the linked enemies are gone
        if (timers[5] != 0) {
            boolean killed = true;
            
            Actor enemy;
            for (int lifeIndx = 0; lifeIndx < 4; lifeIndx++) {
                // Negative ids are skipped. The zone stays while any linked actor that exists has
                // attributes[0] above 0 or has flag 0x40200000 set; an id with no actor counts as
                // gone.
                if (timers[6 + lifeIndx] >= 0) {
                    enemy = getOrCreateActor(timers[6 + lifeIndx], false);
                    
                    if (enemy != null) {
                        if (enemy.attributes[0] > 0 || enemy.hasFlag(0x40200000)) {
                            killed = false;
                            break;
                        }
                    }
                }
            }
            
            if (killed == true) {
                // Once every link is gone, the zone unclamps the camera, clears cameraMode and
                // timers 0 and 1, and despawns.
                Camera.clamped        = false;
                
                despawn(false);
                Actor.cameraMode            = 0;
                timers[0]                 = 0;
                timers[1]                 = 0;
                return;
            }
        }
        
        // When clamping is configured but the view misses the zone, control falls through to the
        // final OR of actionIndex << 24.
        if (timers[4] != 0) {
            // Clamping tests the camera view, not the hero, against the zone box. Bounds are
            // copied only on the tick clamping starts, widened by 128 at entries 0 and 2.
            if (Collision.rectsOverlap(Camera.viewRect, Actor.readBoxFromTable(actorId, Actor.boxA))) {
                if (!Camera.clamped) {
                    // Lock onto map
                    System.arraycopy(Actor.boxA, 0, Camera.mapBounds, 0, 4);
                    Camera.mapBounds[0] -= 128;
                    Camera.mapBounds[2] += 128;
                }
                
                Camera.clamped = true;
                return;
            }
        } else {
            // Changes camera to zone
            Actor.readBoxFromTable(actorId, Actor.boxA);
            
            GameCanvas.hero.readBox(1, Actor.boxB);
            
            if (Collision.rectsOverlap(Actor.boxA, Actor.boxB)) {
                // With both axis values 0, the low 4 bits of timers[2] and timers[3] are ORed into
                // bits 8 to 11 and 0 to 3, so 3 and 5 give 0x305. These bits are only ever ORed
                // here while the hero stays inside, never cleared.
                if (timers[0] == 0 && timers[1] == 0) {
                    Actor.cameraMode |= (timers[2] & 0x0000000F) << 8;
                    
                    Actor.cameraMode |= (timers[3] & 0x0000000F);
                } else if (timers[0] != 0 && timers[1] != 0) {
                    // With both axes set, the camera is pinned to the zone's position on both axes
                    // with bit 0x08000000. With one axis set, bit 0x02000000 or 0x04000000 is set
                    // and only that coordinate is changed.
                    Actor.cameraX = posX >> 8;
                    Actor.cameraY = posY >> 8;
                    Actor.cameraMode |= 0x08000000;
                } else {
                    if (timers[0] != 0) {
                        // Horizontal
                        Actor.cameraMode |= 0x02000000;
                        
                        Actor.cameraX = posX >> 8;
                    } else {
                        // Vertical
                        if (timers[1] != 0) {
                            Actor.cameraMode |= 0x04000000;
                            
                            Actor.cameraY = posY >> 8;
                        }
                    }
                }
            } else {
                // Restore default camera
                if (timers[5] == 0 && (timers[0] != 0 || timers[1] != 0)) {
                    // Leaving the zone resets cameraMode to 0 only for zones with no enemy link
                    // and at least one axis set; other zones leave it as it is.
                    Actor.cameraMode = 0;
                }

                return;
            }
        }
        
        // Camera offset
        Actor.cameraMode |= (actionIndex << 24);
    }
    
    public final void updateCollectGold() {
        if (hasFlag(0x40080000)) {
            clearFlags(0x40080000);
            
            // First state
            changeState(0);
            
            // Setup stores the gold amount in timers[0].
            timers[0] = getTableValue(0x0000400F);
            return;
        }
        
        // Reference to player
        Hero me = GameCanvas.hero;
        
        boolean touched = false;
        
        // Apply velocity and acceleration
        applyMotion();
        
        // Landing zeroes all velocity and acceleration, so the item stops where it fell.
        if (touchingGround) {
            accelY = 0;
            velY   = 0;
            accelX = 0;
            velX   = 0;
        }
        
        if (overlapsRect(me)) {
            // Pickup shows the amount as floating text with a label built from "Gold" and the
            // value, despawns, and sets flags 0x80000080, which the expiry check also tests.
            me.addFloatingText(timers[0], new StringBuffer().append("Gold").append(timers[0]).toString(),
                    (byte) 1);
            
            despawn(false);
            addFlags(0x80000080);
            return;
        } else {
            // Only actors with a negative actorId expire. waitTimer is compared before its
            // increment, so starting from 0 the item despawns on the 132nd tick without pickup.
            if (actorId < 0) {
                // Expire if not collected
                if (waitTimer++ > 130) {
                    if (!hasFlag(0x80000080)) {
                        despawn(false);
                    }
                }
            }
        }
    }
    
    // Carry
    public final void updateCarrier() {
        if (hasFlag(0x40080000)) {
            // Setup stores a table value in attributes[4].
            attributes[4] = getTableValue(0x0000400F);
            
            clearFlags(0x40080000);
            return;
        }
        
        if (hasFlag(0x40100000)) {
            // Flag 0x40100000 during animation 0 or 1 switches to animation 4, mirrored when this
            // actor is left of the hero. The flag is cleared in every animation, so it acts only
            // once.
            if (actionIndex == 0 || actionIndex == 1) {
                setAnimation(4);
                
                if (isLeftOf(GameCanvas.hero)) {
                    reflect();
                }
            }
            
            clearFlags(0x40100000);
        }
        
        // Reference to player
        Hero pl = GameCanvas.hero;
        
        // tryHitHero runs every tick, whatever the animation.
        tryHitHero();
        
        // The animation index serves as the state. 0 waits for hero overlap, 1 waits for flag 4, 2
        // moves until it touches ground, and 3 and 4 despawn on flag 4.
        switch (actionIndex) {
            // Watching; wait for an impact
            case 0:
                if (overlapsActor(pl)) {
                    setAnimation(1);
                }
                
                break;
            case 1:
                if (animation.hasFlag(4)) {
                    setAnimation(2);
                }
                
                break;
            case 2:
                applyMotion();
                
                if (touchingGround) {
                    setAnimation(3);
                }
                
                break;
            case 4:
            case 3:
                if (animation.hasFlag(4)) {
                    despawn(false);
                }
                
                break;
        }
    }
    
    // Falling
    private void updateFalling() {
        if (hasFlag(0x40080000)) {
            clearFlags(0x40080000);
            
            // Setup stores two table values in timers[0] and timers[1].
            timers[0] = getTableValue(0x0000400F);
            
            timers[1] = getTableValue(0x00004010);
            return;
        }
        
        applyMotion();
        
        // Touching the hero despawns it at once. Negative-id actors also expire once waitTimer
        // passes 230, unless flags 0x80000080 are set.
        if (overlapsRect(GameCanvas.hero)) {
            despawn(false);
        }
        
        if (actorId < 0) {
            // Expire after a while
            if (waitTimer++ > 230) {
                if (!hasFlag(0x80000080)) {
                    despawn(false);
                }
            }
        }
    }
    
    // Go back
    private void updateRetreat() {
        // Hero collision is resolved before the animation checks.
        GameCanvas.hero.handleCollision(this);
        
        switch (actionIndex) {
            // Wait for hit
            case 0:
                // Flag 0x40100000 is read here but not cleared.
                if (hasFlag(0x40100000)) {
                    setAnimation(1);
                }
                break;
            // Pop out
            case 1:
                if (animation.hasFlag(4)) {
                    despawn(false);
                }
                
                break;
            case 4:
                // Animation 4 hands over to animation 5 once it reports flag 4.
                if (animation.hasFlag(4)) {
                    setAnimation(5);
                }
                
                break;
        }
    }
    
    public final void activateOthers() {
        if (overlapsRect(GameCanvas.hero)) {
            // On hero contact, the actor linked by table value 0x400F is looked up with a second
            // argument of false. Only when it sits in animation 3 is it switched to animation 4
            // and this actor to animation 2.
            Actor stack = getOrCreateActor(getTableValue(0x0000400F), false);
            
            if (stack != null) {
                if (stack.actionIndex == 3) {
                    stack.setAnimation(4);
                    
                    setAnimation(2);
                }
            }
        }
    }
    
    // Breaks open and throws out its contents
    public final void spawnChildren() {
        if (hasFlag(0x40100000)) {
            // A hit sets state 4, animation 1 and flags 0x80000100 and 0x40200000.
            // updateCameraZone treats 0x40200000 as meaning a linked enemy is still present.
            changeState(4);
            setAnimation(1);
            addFlags(0x80000100);
            
            clearFlags(0x40100000);
            addFlags(0x40200000);
            return;
        }
        
        if (actionIndex == 1 && animation.hasFlag(4)) {
            despawn(false);
            
            // Children are created at this actor's position from the link in table value 0x4016.
            // Their count comes from table value 0x4010, and each is mirrored when this actor
            // faces -1.
            short linkId = getTableValue(0x00004016);
            
            Actor badGuy;
            for (int j = 0; j < getTableValue(0x00004010); j++) {
                badGuy = Actor.createFromLink(linkId, posX, posY, getFacing() == -1);
                
                if (badGuy != null) {
                    badGuy.timers[0] = 10;
                    
                    // Each child gets a random sideways speed from randomRange(-5, 5) and an
                    // upward (negative y) speed from randomRange(-16, -9), both shifted into 8.8
                    // fixed point. Gravity of 512 adds 2 whole units per tick to velY.
                    badGuy.velX = (Collision.randomRange( -5, 5)) << 8;
                    badGuy.velY = (Collision.randomRange( -16, -9)) << 8;
                    
                    badGuy.accelY = 512;
                }
            }
        }
    }
    
    public final void draw(Graphics g) {
        super.draw(g);
    }
    
    public final void updateExit() {
        // Animation 9 holds the actor in place. Any other animation despawns on flag 4, the only
        // despawn in this class called with true.
        if (actionIndex == 9) {
            return;
        }
        
        if (animation.hasFlag(4)) {
            despawn(true);
        }
    }
}
