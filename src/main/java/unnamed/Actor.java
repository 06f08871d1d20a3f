/*
 * Models a moving game object. It holds a fixed-point position (8 fractional bits, so posX >> 8 is
 * pixels), a velocity, a flag word, stats, and an AnimPlayer whose box edges drive every collision
 * test. An actor takes a slot through activate, is set up by reset, and gives the slot back
 * through release or despawn; lasting values such as flags and state are written back into the
 * ActorTable row addressed by actorId. Each tick, applyMotion moves it: when collision is enabled,
 * computeSlide and resolveBox limit the move and scanTerrain refreshes terrain contacts, and then
 * commitMotion applies the move; scripted sequences place it through stepScript instead. A hit
 * goes from an attacker's tryHitHero into the hero's snapshot via takeHitFrom, and is applied on
 * the hero's next update by applyPendingHit, takeDamage and applyPowerChange; the static scratch
 * boxes, camera mode and tile masks are shared by every actor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * Main animation player; its boxEdges array supplies the body box (entries 0-3) and the attack
     * box (entries 4-7), relative to the actor's pixel position, and every collision test here
     * reads them.
     */
    public AnimPlayer animation;
    /**
     * Index in GameCanvas.actorSlots while the actor is active; -1 means inactive, and activate,
     * release and despawn all test it first.
     */
    public int slot = -1;
    /**
     * Row in ActorTable.actorData that this actor reads and writes; a negative id marks an actor
     * made by createFromLink, which reads its template's row through linkIndex and writes nothing
     * through setTableValue.
     */
    public int actorId;
    public int classId;
    public int category;
    /**
     * Template row that getTableValue reads when actorId is negative; reset sets it back to -1.
     */
    public int linkIndex = -1;
    /**
     * Fixed point with 8 fractional bits: posX >> 8 is the pixel x, so 2560 is 10 pixels.
     */
    public int posX;
    public int posY;
    public int prevY;
    /**
     * Velocity and acceleration use the same fixed-point unit per tick; a positive velY moves
     * toward larger tile rows, which resolveBox treats as moving down.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int motionIndex;
    /**
     * Current state number, mirrored to table entry 3 by changeState; entering state 4 runs
     * triggerSkills.
     */
    public int actionState;
    public int animationId;
    /**
     * Action set on the animation; readFrameA to readFrameD look up frame data with it and
     * animation.frameIndex.
     */
    public int actionIndex;
    /**
     * While this is positive, takeDamage and applyPowerChange ignore damage; decayStun counts it
     * down to 0.
     */
    public int stunTimer;
    /**
     * Scratch boxes shared by all actors: each box test overwrites them, so a result must be used
     * before the next call that reads a box into them.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];
    /**
     * Flag word; addFlags, clearFlags and hasFlag use only the low 30 bits of a mask, so a mask
     * such as -2147483647 addresses bit 0, the facing-left bit.
     */
    public int flags;
    public int waitTimer;
    public int tintColor = -1;
    /**
     * True while updateAutoMove is using up pushTimerX/Y; when it turns false,
     * ScriptState.autoMoveCount is decremented.
     */
    public boolean autoMoving;
    /**
     * Remaining scripted travel in fixed-point units; updateAutoMove subtracts the matching
     * absolute velocity each tick.
     */
    public int pushTimerX;
    public int pushTimerY;
    public boolean timerActive;
    /**
     * Action that tickTimedAnim plays after the repeats end, when returnAfter is true.
     */
    public int pendingAnim;
    /**
     * Action that tickTimedAnim starts once delayTimer reaches 0; only values above 0 are started.
     */
    public int queuedAnim;
    /**
     * Ticks to wait before queuedAnim starts; tickTimedAnim then sets it to -1 so the start
     * happens only once.
     */
    public int delayTimer;
    /**
     * Loops left in tickTimedAnim, counted through the animation's flag 4.
     */
    public int repeatCount;
    public boolean returnAfter;
    /**
     * Set by resolveBox from the chosen vertical edge; scanTerrain counts type-17 tiles as ground
     * only while it is true.
     */
    public boolean movingDown;
    /**
     * Stat array: index 0 is current power, clamped to [0, attributes[1]]; 4 adds to damage dealt,
     * 5 reduces damage taken, 6 is the crit threshold, 25 and 26 hold the current and previous
     * state, 35 accumulates experience and 36 receives bonuses.
     */
    public short[] attributes = new short[38];
    /**
     * General counters that reset zeroes; drops made in triggerSkills get entries 0 and 1 filled
     * from table values.
     */
    public int[] timers = new int[23];
    public boolean spawned;
    public int prevState;
    /**
     * Index into ActorTable.groupTracks for the active group; -1 when the actor is not in a
     * scripted sequence, which release also checks.
     */
    public int sequenceIndex;
    /**
     * Index of the current 9-byte keyframe in the script track; stepScript moves it forward or
     * back until it matches GameCanvas.activeRunIndex.
     */
    public int keyframe = 0;
    public byte[][] frameBytesA;
    public byte[][] frameBytesB;
    public short extraByte;
    public short spareShort = 0;
    public int birthState;
    public byte[] scriptData;
    public boolean done;
    /**
     * Camera override word shared by all actors: bits 24-31 select holding modes and the two low
     * bytes set the vertical and horizontal offsets; updateCamera resets it to 0 whenever none of
     * bits 25 to 30 is set.
     */
    public static int cameraMode;
    /**
     * Per-actor fallback for each of the two low bytes of cameraMode whose value is zero.
     */
    public int defaultCameraMode;
    public static int cameraX;
    public static int cameraY;
    /**
     * Last vertical camera target computed in updateCamera; it is kept between calls, so modes
     * that don't set it reuse the old value.
     */
    public int cameraTargetY;
    /**
     * Displacement for the next commitMotion, in fixed point; computeSlide fills it with the
     * collision-limited move.
     */
    public int pendingDx;
    public int pendingDy;
    /**
     * Work boxes for computeSlide: curBox holds the current body box and newBox the moved one.
     */
    public short[] curBox;
    /**
     * One-shot limits that resolveBox applies; setBounds(null) widens them to ±32767, and
     * resolveBox clears them after a single use.
     */
    public short[] boundBox;
    public boolean hasBounds;
    /**
     * Motion options: bit 16777216 turns on tile collision in applyMotion, 32 stops commitMotion
     * from moving, 1 adds the ground probe, 8 stops at ledges and 16 keeps the movement ratio when
     * blocked.
     */
    public int collisionFlags;
    /**
     * One-tick velocity impulses that computeSlide adds to velX/velY; they are cleared at the end
     * of applyMotion.
     */
    public int pendingVx;
    public int pendingVy;
    /**
     * Sets the direction of computeSlide's 20-pixel ground probe: toward smaller y when true,
     * larger y when false.
     */
    public boolean facingLeft;
    /**
     * Result bits from the last computeSlide: 1 ground probe active, 2 stopped at a ledge, 4
     * horizontal block, 8 vertical block or ground snap, 64 or 128 slope orientation, 256 the
     * half-pixel slope.
     */
    public int collisionResult;
    /**
     * Int copies of curBox and newBox, used to take edge differences in computeSlide.
     */
    private int[] oldBoxA;
    private int[] oldBoxB;
    private short[] newBox;
    /**
     * Contact results from scanTerrain, which clears them at its start; checkStandingContact can
     * also set touchingTop and touchingGround.
     */
    public boolean touchingWall;
    public boolean touchingTop;
    public boolean touchingGround;
    public boolean touchingCeiling;
    /**
     * Set by scanTerrain when a type-11 tile lies in the bottom row: -bias when the next tile in
     * the scan direction is below type 10, otherwise bias; left unchanged otherwise.
     */
    public int slopeDir;
    /**
     * Tile-type bit sets read by tileFlags, where set bit n stands for tile type n: platformTiles
     * blocks only downward motion, blockYTiles blocks vertical motion and blockXTiles blocks
     * horizontal motion.
     */
    public static int platformTiles = 131072;
    public static int blockYTiles = 101504;
    public static int blockXTiles = 101376;
    /**
     * Indexed by box edge (0 left, 1 top, 2 right, 3 bottom): resolveBox places a blocked edge at
     * (cell + nudgeBase) * 16 + nudgeStep, which is the first pixel past the tile for left and top
     * and the last pixel before it for right and bottom.
     */
    private static final short[] nudgeBase = {1, 1, 0, 0};
    private static final short[] nudgeStep = {0, 0, -1, -1};
    /**
     * Hit data that takeHitFrom writes and applyPendingHit reads: reaction action, animation
     * speed, signed push in pixels, damage and attacker facing.
     */
    public int[] snapshot;
    /**
     * Direction that applyStepMove pushes in after a hit; 0 means the actor's own facing, and
     * setAnimation resets it to 0.
     */
    public int hitFacing;
    /**
     * Contact markers from updateBlocking: -1 for none, 10 for contact on that side.
     */
    public byte blockedLeft;
    public byte blockedTop;
    public byte blockedRight;
    public byte blockedBottom;
    /**
     * Side bits read by updateBlocking, using the layout that computeBlockFlags returns: 1 other
     * above, 2 other below, 4 facing side, 8 back side.
     */
    public int blockMask;
    /**
     * Actor this one rests on; detach clears every reference to an actor that is leaving, and
     * checkStandingContact turns contact with it into ground or top contact.
     */
    public Actor standingOn;
    public AnimPlayer auxAnimation;
    public boolean selected;
    /**
     * Shared by every defaultFrameData result, so writing into it changes all of them.
     */
    public static final byte[] emptyFrame = {2};
    /**
     * Floating texts, each a String[3] of text, age and type; addFloatingText fills it and
     * drawFloatingTexts ages and removes entries.
     */
    public Vector messages;
    /**
     * Id of the overhead animation; -1 when none is showing.
     */
    public int publicAnimId;
    public AnimPlayer publicAnim;
    /**
     * Dodge threshold that applyPowerChange compares with Collision.randomRange(0, 100).
     */
    public short dodgeChance;
    /**
     * Set by takeHitFrom when the hero lands a crit; applyPowerChange then shows the damage text
     * as type 1.
     */
    public boolean criticalHit;
    /**
     * gainExp applies it only when it is above 1.
     */
    public static int expMultiplier = 1;
    /**
     * Makes triggerSkills run only once per reset.
     */
    public boolean skillUsed;
    /**
     * Two timed effect slots that share statusAnim: ending slot 0 changes the state to 0, and slot
     * 1 drains effectValue power every 60 ticks.
     */
    public boolean[] effectActive;
    public int[] effectTimer;
    public int[] effectValue;
    public AnimPlayer statusAnim;
    public static byte defaultSpeed = 5;

    /**
     * Allocates the per-actor work buffers; table-driven state is loaded later by activate and
     * reset.
     */
    public Actor() {
        this.curBox = new short[4];
        this.boundBox = new short[4];
        this.oldBoxA = new int[4];
        this.oldBoxB = new int[4];
        this.newBox = new short[4];
        this.snapshot = new int[5];
        this.messages = new Vector();
        this.publicAnimId = -1;
        this.criticalHit = false;
        this.effectActive = new boolean[2];
        this.effectTimer = new int[2];
        this.effectValue = new int[2];
    }

    /**
     * Prepares a freshly activated actor: it clears motion and timers, creates the animation
     * player only when none exists, plays actionIndex and ends any active effects. The final
     * update() can start the actor's event script right away.
     */
    public void reset() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.stunTimer = 0;
        this.motionIndex = ActorTable.motionIndexes[this.classId];
        this.waitTimer = 0;
        // Set here because setAnimation below checks this bit before adding it itself, so non-hero
        // actors load their velocity from the first keyframe.
        this.addFlags(1077936128);
        this.prevY = this.posY;
        this.linkIndex = -1;
        this.autoMoving = false;
        this.timerActive = false;
        this.movingDown = false;
        this.skillUsed = false;
        if (this.animation == null && this.animationId != -1) {
            // Pixel coordinates; the player is kept across resets and released in detach.
            this.animation = new AnimPlayer(ActorTable.animations[this.animationId], this.posX >> 8, this.posY >> 8);
        }

        for(int i = 0; i < this.timers.length; ++i) {
            this.timers[i] = 0;
        }

        this.sequenceIndex = -1;
        this.standingOn = null;
        this.messages.removeAllElements();
        this.setAnimation(this.actionIndex);
        ScriptState.enroll(this);
        this.addFlags(1074266112);
        this.spawned = true;
        // Ending an active slot 0 also returns the state to 0 through changeState.
        this.endAllEffects();
        // One immediate update, so an actor with a category of 0 or more can start its event here.
        this.update();
    }

    /**
     * Frees the slot only when the actor is not in a running group sequence and flag 0x100 is
     * clear, and returns whether it did; unlike despawn, it neither unlinks the actor from
     * GameCanvas nor saves its flags.
     */
    public final boolean release() {
        if (this.slot < 0) {
            return false;
        } else if (GameCanvas.activeGroupIndex >= 0 && this.sequenceIndex >= 0) {
            return false;
        } else if (!this.hasFlag(-2147483392)) {
            this.slot = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds the actor to a slot and loads its table row: entry 2 is the flags, 0 the class, 8 and
     * 9 the pixel position, 5 the category, 7 the action and 3 the state. Returns false when the
     * actor is already active, or when the row's flag 2 is set and force is false.
     */
    public final boolean activate(int newSlot, int id, boolean force) {
        if (this.slot >= 0) {
            return false;
        } else {
            this.actorId = id;
            if (this.actorId >= 0) {
                this.flags = this.getTableValue(2);
                // despawn and claimCamera write flag 2 back to the row, so a despawned actor stays
                // gone unless force is set.
                if (!force && this.hasFlag(-2147483646)) {
                    return false;
                }

                this.classId = this.getTableValue(0);
                // Table positions are in pixels; shifting by 8 converts them to fixed point.
                this.posX = this.getTableValue(8) << 8;
                this.posY = this.getTableValue(9) << 8;
                this.category = this.getTableValue(5);
                this.animationId = ActorTable.classAnimIds[this.classId];
                if (GameConfig.debug && this.hasFlag(-2147483640) && this.animationId > 0 && ActorTable.animations[this.animationId] == null) {
                    System.out.println("I'm are a foolish pig~~~ToT");
                    System.out.println("m_classID>>=" + this.classId + "   Animationsi's flag is not seleceted");
                }

                this.actionIndex = this.getTableValue(7);
                this.actionState = this.getTableValue(3);
            } else {
                // Assigned directly rather than through addFlags, so the top bit is stored too;
                // hasFlag ignores that bit and sees the bits valued 4 and 8 as set.
                this.flags = -2147483636;
            }

            this.slot = newSlot;
            return true;
        }
    }

    /**
     * Breaks every standingOn reference to this actor, from the hero and from each actor on the
     * list starting at GameCanvas.activeHead, so nothing keeps resting on a removed object; then
     * releases the animation player.
     */
    public final void detach() {
        if (this.standingOn != null) {
            this.standingOn = null;
        }

        if (GameCanvas.hero.standingOn == this) {
            GameCanvas.hero.standingOn = null;
        }

        for(int i = GameCanvas.activeHead; i != -1; i = GameCanvas.actorNextIndex[i]) {
            Actor actor = GameCanvas.actorSlots[i];
            if (actor.standingOn == this) {
                actor.standingOn = null;
            }
        }

        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }

    }

    /**
     * Removes an active actor. It sets flags 0x80 and 2 and clears 0x100; with full it also sets
     * 0x40 and 0x80000 and clears 0x80 again. It then stores the lasting part of the flags (mask
     * 0x300000FF) in table entry 2, so a later activate without force refuses the actor.
     */
    public final void despawn(boolean full) {
        if (this.slot < 0) {
            return;
        }

        addFlags(-2147483520);
        clearFlags(-2147483392);
        addFlags(-2147483646);
        if (full) {
            addFlags(-2147483584);
            addFlags(1074266112);
            clearFlags(-2147483520);
        }

        this.velX = 0;
        if (this.actorId >= 0) {
            this.setTableValue((short) 2, this.flags & 0x300000FF);
        }

        int oldSlot = this.slot;
        // Read before deactivateActor runs, so that GameCanvas.nextActive, if it names this slot,
        // can move on to the slot that followed it.
        int nextSlot = GameCanvas.actorNextIndex[oldSlot];
        if (null != GameCanvas.deactivateActor(this.slot)) {
            this.detach();
            if (GameCanvas.nextActive == oldSlot) {
                GameCanvas.nextActive = nextSlot;
            }
        }

        this.setTableValue((short) 2, this.flags & 0x300000FF);
    }

    /**
     * Writes a 16-bit value into this actor's row; only the low 8 bits of key pick the entry, and
     * actors with a negative id write nothing.
     */
    public final void setTableValue(short key, int value) {
        if (this.actorId < 0) {
            return;
        }

        if (this.actorId >= 0) {
            ActorTable.actorData[ActorTable.actorOffsets[this.actorId] + (key & 255)] = (short)value;
        }
    }

    /**
     * The same write for an explicit row index; negative indexes are ignored.
     */
    public static final void setTableValueAt(int actorSlot, short key, int value) {
        if (actorSlot < 0) {
            return;
        }

        ActorTable.actorData[ActorTable.actorOffsets[actorSlot] + (key & 255)] = (short)value;
    }

    /**
     * True only when every bit in the mask's low 30 bits is set; for example, hasFlag(-2147483647)
     * tests bit 0.
     */
    public final boolean hasFlag(int mask) {
        int flags = mask & 1073741823;
        return (this.flags & flags) == flags;
    }

    /**
     * Negative means left (flag bit 0 set) and positive means right; 0 leaves the facing
     * unchanged. The animation's facing is kept in step when it exists.
     */
    public final void setFacing(int direction) {
        if (direction < 0) {
            this.addFlags(-2147483647);
            if (this.animation != null) {
                this.animation.facing = -1;
            }

        } else if (direction > 0) {
            this.clearFlags(-2147483647);
            if (this.animation != null) {
                this.animation.facing = 1;
            }

        }
    }

    public final int getFacing() {
        return this.hasFlag(-2147483647) ? -1 : 1;
    }

    /**
     * Maps 1 to 1 and every other value to -1.
     */
    public final int directionOf(int direction) {
        return direction == 1 ? 1 : -1;
    }

    /**
     * Takes pixels and stores fixed point.
     */
    public final void setPosition(int x, int y) {
        this.posX = x << 8;
        this.posY = y << 8;
    }

    /**
     * XOR with -1 flips the sign of the difference and XOR with 1 keeps it, so this is true when
     * other lies ahead of this actor's facing: facing right with this at 100 and other at 200
     * gives -100 ^ 1 = -99, true; facing left, it is true when other.posX <= this.posX.
     */
    public final boolean isLeftOf(Actor other) {
        return (this.posX - other.posX ^ this.getFacing()) < 0;
    }

    public final void addFlags(int mask) {
        this.flags |= mask & 1073741823;
    }

    public final void clearFlags(int mask) {
        this.flags &= ~(mask & 1073741823);
    }

    /**
     * Passes when any bit of the mask is set in the class flag word, unlike hasFlag, which needs
     * all of them.
     */
    public final boolean hasTableFlag(int mask) {
        return (ActorTable.classFlags[this.classId] & mask) != 0;
    }

    public final boolean overlapsRect(Actor other) {
        this.readBox(1, boxA);
        other.readBox(1, boxB);
        return Collision.rectsOverlap(boxA, boxB);
    }

    /**
     * Copies the four shorts stored at entries 10-13 of the given row, in table coordinates with
     * no position offset.
     */
    public static final short[] readBoxFromTable(int actorSlot, short[] out) {
        System.arraycopy(ActorTable.actorData, ActorTable.actorOffsets[actorSlot] + 10, out, 0, 4);
        return out;
    }

    /**
     * Actors with a negative id read their template row through linkIndex and get 0 when none is
     * set; the entry index is key & 255, so 16405 reads entry 21.
     */
    public final short getTableValue(int key) {
        return this.actorId < 0 ? this.readTable(key, this.linkIndex) : ActorTable.actorData[ActorTable.actorOffsets[this.actorId] + (key & 255)];
    }

    public final short readTable(int key, int actorIndex) {
        if (actorIndex < 0) {
            return 0;
        }

        return ActorTable.actorData[ActorTable.actorOffsets[actorIndex] + (key & 255)];
    }

    /**
     * Type 1 gives the body box and any other type the attack box (boxEdges 4-7), shifted from
     * actor-relative coordinates to world pixels.
     */
    public final void readBox(int type, short[] out) {
        int offset = type == 1 ? 0 : 4;
        System.arraycopy(this.animation.boxEdges, offset, out, 0, 4);
        Collision.offsetBox(out, this.posX >> 8, this.posY >> 8);
    }

    /**
     * Actor-relative version of readBox, with no position offset.
     */
    public final void readBoxRaw(int type, short[] out) {
        int offset = type == 1 ? 0 : 4;
        System.arraycopy(this.animation.boxEdges, offset, out, 0, 4);
    }

    /**
     * Reads the keyframe's first four bytes as velocity and acceleration in pixels per tick,
     * converts them to fixed point, and mirrors the x parts for a left-facing actor.
     */
    public final void loadKeyframe() {
        byte[] frame = this.animation.readKeyframe();
        this.velX = frame[0] << 8;
        this.velY = frame[1] << 8;
        this.accelX = frame[2] << 8;
        this.accelY = frame[3] << 8;
        if (this.hasFlag(-2147483647)) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }

    }

    /**
     * -1 means no change and returns false. Otherwise the new state is saved to table entry 3, the
     * previous one is kept, attributes 25 and 26 are updated and waitTimer restarts; entering
     * state 4 runs triggerSkills, which can grant experience and drops once per reset.
     */
    public boolean changeState(int newState) {
        if (newState == -1) {
            return false;
        } else {
            this.setTableValue((short) 3, newState);
            this.prevState = this.actionState;
            this.actionState = newState;
            this.animation.clearFlag(15);
            this.storeStates((short)this.prevState, (short)this.actionState);
            this.waitTimer = 0;
            if (newState == 4) {
                this.triggerSkills();
            }

            return true;
        }
    }

    /**
     * Stores actionIndex even when no animation data exists, so later frame lookups and resets use
     * it. The whole change is skipped while flag 0x1000000 is set; facing and position are pushed
     * to the player before setAction, so the new action starts where the actor stands.
     */
    public final void setAnimation(int actionIndex) {
        this.actionIndex = actionIndex;
        if (this.animation == null || this.animation.data == null) {
            System.out.println("actorID>>>" + this.actorId + " , aiID>>>" + ActorTable.classKinds[this.classId] + ">>>>的动画数据为null");
            return;
        }

        if (this.hasFlag(1090519040)) {
            return;
        }

        this.animation.facing = this.getFacing();
        this.animation.setPosition(this.posX >> 8, this.posY >> 8);

        try {
            this.animation.setAction(actionIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Non-hero actors with flag 0x400000 take their velocity from the new action's keyframe;
        // because the flag is set just below, later calls do the same unless something clears it.
        if (this.hasFlag(1077936128) && this != GameCanvas.hero) {
            this.loadKeyframe();
        }

        this.addFlags(1077936128);
        // A new action drops any hit push direction; applyPendingHit sets hitFacing only after
        // calling this.
        this.hitFacing = 0;
        if (this == GameCanvas.hero) {
            GameCanvas.hero.redrawCounter = 5;
        }

    }

    /**
     * The status effect animation keeps running even while flag 0x1000000 freezes the main one.
     */
    public final void updateAnim() {
        if (this.animation == null) {
            return;
        }

        if (this.statusAnim != null) {
            this.statusAnim.advance();
        }

        if (this.hasFlag(1090519040)) {
            return;
        }

        this.animation.advance();
    }

    /**
     * Makes this actor the owner of the active scripted group: any previous focus actor leaves its
     * sequence and is despawned, this actor's row gets flag 2, and the run index restarts at -1.
     * Does nothing once the hero's power is 0.
     */
    public final void claimCamera() {
        if (GameCanvas.hero.attributes[0] <= 0) {
            return;
        }

        if (GameCanvas.focusActor != null && GameCanvas.focusActor != this) {
            GameCanvas.focusActor.sequenceIndex = -1;
            GameCanvas.focusActor.despawn(false);
        }

        // Flag 2, saved to the row, keeps the actor from being reactivated without force.
        this.addFlags(-2147483646);
        if (this.actorId >= 0) {
            this.setTableValue((short) 2, this.flags & 0x300000FF);
        }

        GameCanvas.activeGroupIndex = GameCanvas.findActorGroup(this.actorId);
        GameCanvas.scriptOwnerId = this.actorId;
        GameCanvas.focusActor = this;
        GameCanvas.activeRunIndex = -1;
    }

    /**
     * Plays this actor's track in the active group. The loop moves keyframe until its time equals
     * GameCanvas.activeRunIndex, or until the run index lies between two keyframes or past the
     * last one. activeGroupIndex and sequenceIndex must be valid indexes.
     */
    public final void stepScript() {
        byte[] track = ActorTable.groupTracks[GameCanvas.activeGroupIndex][this.sequenceIndex];
        int keyframeCount = track.length / 9;

        // each keyframe is 9 bytes: time, action, x, y, flags
        int frameOffset;
        while (true) {
            frameOffset = this.keyframe * 9;
            // Flag bit 2 clears actor flag 8 (otherwise set), bit 1 faces left, bit 8 ends the
            // sequence, and bit 4 ends it and despawns the actor unless it owns the script.
            byte frameFlags = track[frameOffset + 8];
            if (GameCanvas.activeRunIndex == Collision.readShort(track[frameOffset], track[frameOffset + 1])) {
                // Settings are applied only when activeSubIndex is a multiple of 3, which the
                // interpolation below treats as the start of a run step.
                if (GameCanvas.activeSubIndex % 3 == 0) {
                    if ((frameFlags & 2) == 2) {
                        this.clearFlags(-2147483640);
                    } else {
                        this.addFlags(-2147483640);
                    }

                    if ((frameFlags & 1) == 1) {
                        this.addFlags(-2147483647);
                    } else {
                        this.clearFlags(-2147483647);
                    }

                    if ((frameFlags & 8) == 8) {
                        this.sequenceIndex = -1;
                        return;
                    }

                    if ((frameFlags & 4) == 4 && this.actorId != GameCanvas.scriptOwnerId) {
                        this.sequenceIndex = -1;
                        this.despawn(false);
                        return;
                    }

                    int action = track[frameOffset + 2] & 255;
                    this.posX = Collision.readShort(track[frameOffset + 4], track[frameOffset + 4 + 1]) << 8;
                    this.posY = Collision.readShort(track[frameOffset + 6], track[frameOffset + 6 + 1]) << 8;
                    if (ActorTable.classKinds[this.classId] == 2) {
                        if (action == 1) {
                            EffectManager.setSuspended(true);
                        } else if (action == 2) {
                            EffectManager.setSuspended(false);
                        } else if (action != 3 && action != 6 && action != 7 && action != 12 && action != 13 && this.animationId == 3) {
                            GameCanvas.updateHpBar();
                        }
                    }

                    this.setAnimation(action);
                }
                break;
            }

            // Searching stops when the run index is past the last keyframe's time (read unsigned)
            // or strictly between this keyframe and the next; short-circuiting keeps the
            // next-keyframe read from running on the last keyframe.
            if (GameCanvas.activeRunIndex > (Collision.readShort(track[track.length - 9], track[track.length - 8]) & 0xFFFF) || GameCanvas.activeRunIndex > Collision.readShort(track[frameOffset], track[frameOffset + 1]) && GameCanvas.activeRunIndex < Collision.readShort(track[frameOffset + 9], track[frameOffset + 10])) {
                break;
            }

            // The run index went backwards, so step back; before the first keyframe, flag 8 is
            // cleared and the track rewinds to keyframe 0.
            if (GameCanvas.activeRunIndex < Collision.readShort(track[frameOffset], track[frameOffset + 1])) {
                --this.keyframe;
                if (this.keyframe < 0) {
                    this.clearFlags(-2147483640);
                    this.keyframe = 0;
                    return;
                }
                continue;
            }

            // The run index has reached the next keyframe's time, so advance.
            if (GameCanvas.activeRunIndex >= Collision.readShort(track[frameOffset + 9], track[frameOffset + 10])) {
                ++this.keyframe;
            }
        }

        // Only an actor with no velocity or acceleration is placed by keyframes between matches;
        // one with motion keeps integrating it.
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            // interpolate between this keyframe and the next one
            if (this.keyframe < keyframeCount - 1) {
                short startX = Collision.readShort(track[frameOffset + 4], track[frameOffset + 4 + 1]);
                short startY = Collision.readShort(track[frameOffset + 6], track[frameOffset + 6 + 1]);
                short endX = Collision.readShort(track[frameOffset + 4 + 9], track[frameOffset + 4 + 9 + 1]);
                short endY = Collision.readShort(track[frameOffset + 6 + 9], track[frameOffset + 6 + 9 + 1]);
                // Span and elapsed count sub-steps, three per run index. Example: times 10 and 12,
                // x from 100 to 130 and activeSubIndex 33 give span 6, elapsed 3 and x = 100 + 30
                // * 3 / 6 = 115 pixels; the whole sum is shifted, since << binds after +.
                int span = (Collision.readShort(track[frameOffset + 9], track[frameOffset + 10]) - Collision.readShort(track[frameOffset], track[frameOffset + 1])) * 3;
                int elapsed = GameCanvas.activeSubIndex - Collision.readShort(track[frameOffset], track[frameOffset + 1]) * 3;
                this.posX = startX + (endX - startX) * elapsed / span << 8;
                this.posY = startY + (endY - startY) * elapsed / span << 8;
            }
            return;
        }

        // Velocity is updated before position here, unlike in advanceMotion.
        this.velX += this.scaleMovement(this.accelX);
        this.velY += this.scaleMovement(this.accelY);
        this.posX += this.scaleMovement(this.velX);
        this.posY += this.scaleMovement(this.velY);
    }

    /**
     * In slow mode each step is a third, truncated toward zero: 1000 becomes 333 and -1000 becomes
     * -333.
     */
    public final int scaleMovement(int value) {
        return Settings.slowMode ? value / 3 : value;
    }

    /**
     * Starts the actor's event when its category is 0 or more, the event isn't done and no other
     * event is busy; returns true only if ScriptState.startEvent marked it done. The stored state
     * pair is reset to -1 after each start attempt.
     */
    public final boolean tryStartScript() {
        if (this.category > -1 && !this.done && !ScriptState.busy) {
            ScriptState.startEvent(this);
            this.clearStoredStates();
            if (this.done) {
                return true;
            }
        }

        return false;
    }

    public final void storeStates(short previous, short current) {
        this.attributes[25] = current;
        this.attributes[26] = previous;
    }

    public final void clearStoredStates() {
        this.attributes[25] = -1;
        this.attributes[26] = -1;
    }

    /**
     * Computes a camera target for this actor and hands it to Camera.setTarget. Bits 24-31 of the
     * mode always come from the shared cameraMode, and each low byte comes from cameraMode when
     * non-zero, otherwise from defaultCameraMode. Unless a holding bit from 25 to 30 is set,
     * cameraMode is cleared at the end, so an offset-only override lasts one call.
     */
    public final void updateCamera() {
        // high byte from the current mode, low bytes fall back to the default mode
        int mode = cameraMode & -16777216;
        mode |= ((cameraMode & 255) != 0 ? cameraMode : this.defaultCameraMode) & 255;
        mode |= ((cameraMode & 65280) != 0 ? cameraMode : this.defaultCameraMode) & 65280;
        if ((mode & 268435456) == 0 && (mode & 1073741824) == 0) {
            // Low byte 8 centres vertically on the actor; each unit above 8 raises the target by
            // 10 pixels, so 10 gives y - 20.
            this.cameraTargetY = (this.posY >> 8) - ((mode & 255) - 8) * 10;
        } else if ((mode & 536870912) != 0) {
            this.cameraTargetY = Camera.targetY;
        }

        // Second byte 8 means no horizontal offset, and each unit away from it is 8 pixels: 0x0A00
        // gives (2560 - 2048) >> 8 = 2, so 16 pixels.
        int offsetX = ((mode & 65280) - 2048 >> 8) * 8;
        // The offset is mirrored for a left-facing actor only when it comes from
        // defaultCameraMode.
        if (this.getFacing() == -1 && (cameraMode & 65280) == 0) {
            offsetX = -offsetX;
        }

        int targetX = (this.posX >> 8) - offsetX;
        // The hero ignores the offsets and looks 32 pixels ahead and 16 above.
        if (this == GameCanvas.hero) {
            targetX = (this.posX >> 8) + 32 * this.getFacing();
            this.cameraTargetY = (this.posY >> 8) - 16;
        }

        // Bit 25 holds x, bit 26 holds y and bit 27 holds both; holding x also keeps the actor
        // inside the camera window.
        if ((mode & 33554432) != 0) {
            targetX = cameraX;
            this.clampToCameraLeft();
        } else if ((mode & 67108864) != 0) {
            this.cameraTargetY = cameraY;
        } else if ((mode & 134217728) != 0) {
            targetX = cameraX;
            this.cameraTargetY = cameraY;
            this.clampToCameraLeft();
        }

        // Bit 30 overrides everything with the camera's current target.
        if ((mode & 1073741824) != 0) {
            targetX = Camera.targetX;
            this.cameraTargetY = Camera.targetY;
        }

        Camera.setTarget(targetX, this.cameraTargetY);
        if ((mode & 33554432) == 0 && (mode & 67108864) == 0 && (mode & 134217728) == 0 && (mode & 268435456) == 0 && (mode & 1073741824) == 0 && (mode & 536870912) == 0) {
            cameraMode = 0;
        }

    }

    /**
     * Keeps the actor within 64 pixels either side of Camera.targetX, inset by the absolute value
     * of its front box edge; horizontal motion stops only when the actor is moving toward the
     * limit it reached. Example: target 200 and edge -10 give limits of 146 and 254 pixels.
     */
    public final void clampToCameraLeft() {
        short edge = this.getFacing() == 1 ? this.animation.boxEdges[0] : this.animation.boxEdges[2];
        if ((this.posX <= Camera.targetX - 64 + Math.abs(edge) << 8) && this.velX <= 0) {
            this.posX = Camera.targetX - 64 + Math.abs(edge) << 8;
            this.accelX = this.velX = 0;
        } else if ((this.posX >= Camera.targetX + 64 - Math.abs(edge) << 8) && this.velX >= 0) {
            this.posX = Camera.targetX + 64 - Math.abs(edge) << 8;
            this.accelX = this.velX = 0;
        }

    }

    /**
     * The same clamp as clampToCameraLeft, against box[0] and box[2] of a world box.
     */
    public final void clampToBox(short[] box) {
        short edge = this.getFacing() == 1 ? this.animation.boxEdges[0] : this.animation.boxEdges[2];
        if ((this.posX <= box[0] + Math.abs(edge) << 8) && this.velX <= 0) {
            this.posX = box[0] + Math.abs(edge) << 8;
            this.accelX = this.velX = 0;
        } else if ((this.posX >= box[2] - Math.abs(edge) << 8) && this.velX >= 0) {
            this.posX = box[2] - Math.abs(edge) << 8;
            this.accelX = this.velX = 0;
        }

    }

    /**
     * Counts down one tick and never goes below 0.
     */
    public final void decayStun() {
        --this.stunTimer;
        if (this.stunTimer <= 0) {
            this.stunTimer = 0;
        }

    }

    /**
     * Clears the collision options, impulses and result, and removes the one-shot bounds.
     */
    public final void resetMotion() {
        this.collisionFlags = 0;
        this.pendingVx = 0;
        this.pendingVy = 0;
        this.collisionResult = 0;
        this.setBounds(null);
    }

    /**
     * The bounds are copied, so the caller's array may change afterwards; null means effectively
     * unlimited.
     */
    public final void setBounds(short[] bounds) {
        if (bounds == null) {
            this.boundBox[0] = -32767;
            this.boundBox[1] = -32767;
            this.boundBox[2] = 32767;
            this.boundBox[3] = 32767;
            this.hasBounds = false;
        } else {
            System.arraycopy(bounds, 0, this.boundBox, 0, 4);
            this.hasBounds = true;
        }

    }

    /**
     * One movement tick. With collision bit 16777216, computeSlide limits the move and scanTerrain
     * refreshes contacts; without it, the velocity is used as it is. commitMotion then moves the
     * actor, onTick runs, and the one-tick impulses are dropped.
     */
    public final void applyMotion() {
        if ((this.collisionFlags & 16777216) != 0) {
            this.computeSlide();
            // The box is shifted by the pending move, so the contacts describe the position after
            // commitMotion.
            this.readBox(1, boxA);
            if (this.pendingDx != 0) {
                boxA[0] += this.scaleMovement(this.pendingDx) >> 8;
                boxA[2] += this.scaleMovement(this.pendingDx) >> 8;
            }

            if (this.pendingDy != 0) {
                boxA[1] += this.scaleMovement(this.pendingDy) >> 8;
                boxA[3] += this.scaleMovement(this.pendingDy) >> 8;
            }

            this.scanTerrain(boxA, this.getFacing(), 0);
        } else {
            this.collisionResult = 0;
            this.pendingDx = this.scaleMovement(this.velX);
            this.pendingDy = this.scaleMovement(this.velY);
        }

        this.commitMotion();
        this.onTick();
        this.pendingVx = 0;
        this.pendingVy = 0;
    }

    /**
     * Adds the pending displacement, then adds acceleration to velocity, unless collision bit 32
     * freezes the actor; pending values are cleared either way, so they never carry over to the
     * next tick.
     */
    public final void commitMotion() {
        int oldPosY = this.posY;
        if ((this.collisionFlags & 32) == 0) {
            this.posX += this.scaleMovement(this.pendingDx);
            this.posY += this.scaleMovement(this.pendingDy);
            this.velX += this.scaleMovement(this.accelX);
            this.velY += this.scaleMovement(this.accelY);
        }

        this.pendingDy = this.pendingDx = 0;
        if (this == GameCanvas.hero && this.posY != oldPosY) {
            GameCanvas.hero.redrawCounter = 5;
        }

    }

    /**
     * Plain integration with no collision: position first, then velocity.
     */
    public final void advanceMotion() {
        this.posX += this.scaleMovement(this.velX);
        this.posY += this.scaleMovement(this.velY);
        this.velX += this.scaleMovement(this.accelX);
        this.velY += this.scaleMovement(this.accelY);
    }

    /**
     * Runs applyMotion with a velY of 100 pixels per tick toward larger y, then clears velY; with
     * collision on, computeSlide cuts that step at the first blocking tile.
     */
    public final void bounceUp() {
        this.velY = 100 << 8;
        this.applyMotion();
        this.velY = 0;
    }

    /**
     * Turns the actor around in place. The body box is mirrored (new left = -right, new right =
     * -left) and posX shifts by left + right, so the box stays put in the world: edges -4 and 12
     * at x 100 span 96..112, and at x 108 with edges -12 and 4 they still span 96..112. Entries 4,
     * 6, 8 and 9 are negated, then facing, velX and accelX flip.
     */
    public final void reflect() {
        short left = this.animation.boxEdges[0];
        short right = this.animation.boxEdges[2];
        this.posX += (left + right) << 8;
        this.animation.setBoxValue(0, -right);
        this.animation.setBoxValue(2, -left);
        short first = this.animation.boxEdges[8];
        short second = this.animation.boxEdges[9];
        this.animation.setBoxValue(8, -first);
        this.animation.setBoxValue(9, -second);
        first = this.animation.boxEdges[4];
        second = this.animation.boxEdges[6];
        this.animation.setBoxValue(4, -first);
        this.animation.setBoxValue(6, -second);
        this.setFacing(-this.getFacing());
        this.animation.facing = this.getFacing();
        this.velX = -this.velX;
        this.accelX = -this.accelX;
    }

    public final void clearContacts() {
        this.touchingWall = false;
        this.touchingTop = false;
        this.touchingGround = false;
        this.touchingCeiling = false;
    }

    /**
     * Sets the four touching flags and slopeDir from the 16-pixel tile grid around a world box.
     * bias must be 1 or -1: it chooses the leading side and is the step of the column loops, which
     * scan from the leading column to the trailing one. A box whose bottom lies outside [1,
     * pixelHeight - 1) only gets touchingWall.
     */
    public final void scanTerrain(short[] box, int bias, int noTri) {
        this.clearContacts();
        if (box[3] < MapRenderer.map.pixelHeight - 1 && box[3] >= 1) {
            if (box[1] < 1) {
                // Rows above the map are read as row 1's pixel, which lies in tile row 0.
                box[1] = 1;
            }

            int minX = box[0] / 16;
            int maxX = box[2] / 16;
            int minY = box[1] / 16;
            int maxY = box[3] / 16;
            int centerCol = (box[0] + box[2]) / 32;
            int centerRow = (box[1] + box[3]) / 32;
            // Tiles one pixel beyond each edge; when an edge lies on a tile's border pixel, these
            // name the neighbouring tile.
            int outOfBoxX1 = (box[0] - 1) / 16;
            int outOfBoxX2 = (box[2] + 1) / 16;
            int outOfBoxY1 = (box[1] - 1) / 16;
            int outOfBoxY2 = (box[3] + 1) / 16;
            int lastCol;
            int firstCol;
            int outOfBoundCol;
            if (bias > 0) {
                lastCol = maxX;
                firstCol = minX;
                outOfBoundCol = outOfBoxX2;
            } else {
                lastCol = minX;
                firstCol = maxX;
                outOfBoundCol = outOfBoxX1;
            }

            int mapCols = minY * MapRenderer.map.mapWidth;
            int lastRow = maxY * MapRenderer.map.mapWidth;
            byte tileType = 0;

            try {
                // Tile under the box centre on the bottom row.
                tileType = MapRenderer.map.tileData[lastRow + centerCol];
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ((tileType & 63) == 13) {
                this.touchingWall = true;
            }

            // column ahead of the box, from the top row down to the center row
            int tileIndex = mapCols + outOfBoundCol;
            int row = minY - 1;
            while (row != centerRow) {
                ++row;
                tileType = MapRenderer.map.tileData[tileIndex];
                if ((tileType & 63) == 11 && (MapRenderer.map.tileData[tileIndex - MapRenderer.map.mapWidth] & 127) < 10) {
                    this.touchingCeiling = true;
                }

                tileIndex += MapRenderer.map.mapWidth;
            }

            // bottom row
            tileIndex = lastRow + lastCol;
            // When the bottom edge sits on a tile's last pixel, the row below is scanned, so
            // standing exactly on a tile counts as ground.
            if (outOfBoxY2 > maxY) {
                tileIndex += MapRenderer.map.mapWidth;
            }

            int col = lastCol + bias;
            while (col != firstCol) {
                col -= bias;
                tileType = MapRenderer.map.tileData[tileIndex];
                if ((tileType & 63) == 11) {
                    this.slopeDir = (MapRenderer.map.tileData[tileIndex + bias] & 63) < 10 ? -bias : bias;
                }

                // Ground is any tile of 10 or more other than 17, a solid tile from 4 to 9, or a
                // type-17 tile while moving down, which lets type 17 be passed from below.
                if ((tileType & 127) >= 10 && (tileType & 127) != 17 || isSolidTile(tileType) || this.movingDown && (tileType & 127) == 17) {
                    this.touchingGround = true;
                    if ((tileType & 63) == 13) {
                        this.touchingWall = true;
                    }
                }

                tileIndex -= bias;
            }

            // top row
            tileIndex = mapCols + lastCol;
            // Likewise, when the top edge sits on a tile's first pixel, the row above is scanned.
            if (outOfBoxY1 < minY) {
                tileIndex -= MapRenderer.map.mapWidth;
            }

            col = lastCol + bias;
            while (col != firstCol) {
                col -= bias;
                tileType = MapRenderer.map.tileData[tileIndex];
                if ((tileType & 63) == 11 && (MapRenderer.map.tileData[tileIndex + bias] & 63) >= 10 && col != firstCol) {
                    this.touchingCeiling = true;
                }

                if ((tileType & 127) >= 10 && (tileType & 127) != 17) {
                    this.touchingTop = true;
                }

                tileIndex -= bias;
            }

            // tileIndex + bias is the last tile scanned in the top row; when it counts as a top
            // contact, the ceiling flag is dropped.
            if (this.touchingTop && this.touchingCeiling && (MapRenderer.map.tileData[tileIndex + bias] & 127) >= 10) {
                this.touchingCeiling = false;
            }

            return;
        }

        this.touchingWall = true;
    }

    /**
     * Low 6 bits from 4 to 9 inclusive.
     */
    public static final boolean isSolidTile(int tileType) {
        return (tileType & 63) >= 4 && (tileType & 63) <= 9;
    }

    /**
     * Turns velocity plus impulses into a collision-limited displacement in pendingDx/Dy. Only the
     * leading edges of the body box move and are checked: right and bottom for zero or positive
     * motion, left and top for negative. A zero-width or zero-height body box leaves pendingDx/Dy
     * untouched.
     */
    public final void computeSlide() {
        this.collisionResult = 0;
        this.readBox(1, this.curBox);
        if (this.curBox[0] != this.curBox[2] && this.curBox[1] != this.curBox[3]) {
            int newVelX = this.velX + this.pendingVx;
            int newVelY = this.velY + this.pendingVy;
            // A grounded actor with collision bit 1 probes 20 pixels (5120) vertically to learn
            // whether floor continues under the move.
            if (this.velY == 0 && (this.collisionFlags & 1) != 0) {
                this.collisionResult |= 1;
                newVelY = this.facingLeft ? -5120 : 5120;
            }

            int xEdge = newVelX >= 0 ? 2 : 0;
            int yEdge = newVelY >= 0 ? 3 : 1;
            System.arraycopy(this.curBox, 0, this.newBox, 0, 4);
            this.newBox[xEdge] += newVelX >> 8;
            this.newBox[yEdge] += newVelY >> 8;
            // resolveBox clips newBox's leading edges at the first blocking tile or at the bounds.
            int hit = this.resolveBox(this.curBox, this.newBox, xEdge, yEdge);
            this.collisionResult |= hit;

            this.oldBoxB[0] = this.curBox[0];
            this.oldBoxB[1] = this.curBox[1];
            this.oldBoxB[2] = this.curBox[2];
            this.oldBoxB[3] = this.curBox[3];
            this.oldBoxA[0] = this.newBox[0];
            this.oldBoxA[1] = this.newBox[1];
            this.oldBoxA[2] = this.newBox[2];
            this.oldBoxA[3] = this.newBox[3];
            int newBoxDeltaX = this.oldBoxA[xEdge] - this.oldBoxB[xEdge];
            int newBoxDeltaY = this.oldBoxA[yEdge] - this.oldBoxB[yEdge];
            // With bit 16, a blocked move keeps its direction. Factors are fixed-point velocity
            // per moved pixel, 256 when nothing was cut: velocity 2560 on both axes cut to 5 and 8
            // pixels gives factors 512 and 320, so y is cut to 2560 / 512 = 5 as well. If either
            // factor is 256 or less, both axes stop.
            if ((this.collisionFlags & 16) != 0 && (this.collisionResult & 12) != 0) {
                if (newBoxDeltaX == 0) {
                    newBoxDeltaY = 0;
                } else if (newBoxDeltaY == 0) {
                    newBoxDeltaX = 0;
                } else {
                    int xFactor = newVelX / newBoxDeltaX;
                    int yFactor = newVelY / newBoxDeltaY;
                    if (xFactor > 256 && yFactor > 256) {
                        if (xFactor < yFactor) {
                            newBoxDeltaX = newVelX / yFactor;
                        } else if (xFactor > yFactor) {
                            newBoxDeltaY = newVelY / xFactor;
                        }
                    } else {
                        newBoxDeltaX = 0;
                        newBoxDeltaY = 0;
                    }
                }
            }

            boolean onGround = (this.collisionResult & 1) != 0;
            // The probe's full 20-pixel step was not cut, so no floor lies ahead: with bit 8 the
            // actor stops and result bit 1 becomes bit 2; a cut probe means floor, and bit 1 is
            // cleared.
            if (onGround) {
                if (newBoxDeltaY == newVelY >> 8) {
                    if ((this.collisionFlags & 8) != 0) {
                        newBoxDeltaX = 0;
                        newBoxDeltaY = 0;
                        this.collisionResult &= -2;
                        this.collisionResult |= 2;
                    }
                } else {
                    this.collisionResult &= -2;
                }
            }

            // Only when not rising does findGroundY, at the predicted position, adjust the move so
            // the position lands one pixel above the ground line.
            if (this.velY >= 0) {
                int probeX = (this.posX >> 8) + newBoxDeltaX;
                int probeY = (this.posY >> 8) + newBoxDeltaY;
                int groundY;
                if ((groundY = this.findGroundY(probeX, probeY)) >= 0) {
                    newBoxDeltaY += groundY - probeY - 1;
                    this.collisionResult |= 8;
                }
            }

            // An uncut axis keeps the full fixed-point velocity, fraction included; a cut axis
            // moves exactly the allowed pixels.
            if (newVelX >> 8 == newBoxDeltaX) {
                this.pendingDx = newVelX;
            } else {
                this.pendingDx = newBoxDeltaX << 8;
            }

            if (newVelY >> 8 == newBoxDeltaY) {
                this.pendingDy = newVelY;
            } else {
                this.pendingDy = newBoxDeltaY << 8;
            }

        }
    }

    /**
     * Pulls target's leading edges back to the first blocking tile met between box and target, and
     * returns 4 for a horizontal block and 8 for a vertical one. Bounds from setBounds are applied
     * first and used once. Columns the leading x edge passes are checked at every row for
     * horizontal blocks, and rows the leading y edge passes are checked for vertical blocks,
     * including platform tiles when moving down; a horizontal block returns at once.
     */
    public final int resolveBox(short[] box, short[] target, int xEdge, int yEdge) {
        int result = 0;
        if (target[xEdge] == box[xEdge] && target[yEdge] == box[yEdge]) {
            return 0;
        }

        if (this.hasBounds) {
            if (target[xEdge] < this.boundBox[0] || target[xEdge] > this.boundBox[2]) {
                target[xEdge] = this.boundBox[xEdge];
                result = 4;
            }

            if (target[yEdge] < this.boundBox[1] || target[yEdge] > this.boundBox[3]) {
                target[yEdge] = this.boundBox[yEdge];
                result |= 8;
            }

            this.setBounds(null);
        }

        // For a bottom edge, leadY is the pixel below the box, so a box already resting on a tile
        // starts its vertical scan in that tile's row.
        int yShift = yEdge >> 1;
        short leadX = box[xEdge];
        int leadY = box[yEdge] + yShift;
        short backX = box[2 - xEdge];
        short backY = box[4 - yEdge];
        short targetX = target[xEdge];
        short targetY = target[yEdge];
        int fromCol = leadX >> 4;
        int backCol = backX >> 4;
        int toCol = targetX >> 4;
        int fromRow = leadY >> 4;
        int backRow = backY >> 4;
        int toRow = targetY >> 4;
        int xStep = xEdge - 1;
        int yStep = yEdge - 2;
        boolean sideReached = fromRow == toRow;
        int col = sideReached ? fromCol : backCol;
        int endCol = toCol + xStep;
        int endRow = toRow + yStep;
        // Set as a side effect for scanTerrain's rule on type-17 tiles.
        this.movingDown = yStep == 1;

        for (; col != endCol; col += xStep) {
            if (!sideReached) {
                sideReached = col == fromCol;
            }

            boolean rowReached = !sideReached;
            for (int row = sideReached ? backRow : fromRow; row != endRow; row += yStep) {
                if (!rowReached) {
                    rowReached = row == fromRow;
                }

                int tile = this.tileFlags(col, row, this.collisionFlags);
                if (rowReached && ((tile & 8) != 0 || (tile & 512) != 0 && yStep == 1)) {
                    result |= 8;
                    // Example, moving down into a block in row 5: nudgeBase[3] 0 and nudgeStep[3]
                    // -1 give 5 * 16 - 1 = 79, the last pixel above that row; moving up into row 5
                    // gives 6 * 16 = 96.
                    target[yEdge] = (short) ((row + nudgeBase[yEdge] << 4) + nudgeStep[yEdge]);
                    // Later columns stop their row scan at this row.
                    endRow = row + yStep;
                    break;
                }

                if (sideReached && (tile & 4) != 0) {
                    int hit = result | 4;
                    target[xEdge] = (short) ((col + nudgeBase[xEdge] << 4) + nudgeStep[xEdge]);
                    return hit;
                }
            }
        }

        return result;
    }

    /**
     * Maps the tile type at (col, row) to blocking bits: 4 horizontal, 8 vertical, 512 downward
     * only. The type must be below 32 to select its own bit, since an int shift uses only the low
     * five bits of its count.
     */
    public final int tileFlags(int col, int row, int flags) {
        int tileBit = 1 << MapRenderer.map.tileAt(col, row);
        int result = 0;
        if ((tileBit & blockXTiles) != 0) {
            result = 4;
        }

        if ((tileBit & blockYTiles) != 0) {
            result |= 8;
        }

        if ((tileBit & platformTiles) != 0) {
            result |= 512;
        }

        return result;
    }

    /**
     * Returns the ground height in world pixels at x near y, or -1 when neither the tile at y nor
     * the one at y + 1 is in set 5104; for a tile in set 128, the row above is used if it holds
     * ground. Slope tiles raise the ground with the pixel offset inside the tile: a third of a
     * pixel per pixel for set 112, a half for set 768, one otherwise. LevelMap.lastTileByte bit 7
     * clear mirrors the offset and sets result bit 64, otherwise 128. Flat ground gives the top of
     * its row.
     */
    public final int findGroundY(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        int tile = MapRenderer.map.tileAt(col, row);
        int tileBit = 1 << tile;
        if ((tileBit & 5104) == 0) {
            row = y + 1 >> 4;
            tile = MapRenderer.map.tileAt(col, row);
            tileBit = 1 << tile;
            if ((tileBit & 5104) == 0) {
                return -1;
            }
        } else if ((tileBit & 128) != 0) {
            tile = MapRenderer.map.tileAt(col, --row);
            tileBit = 1 << tile;
            if ((tileBit & 5104) == 0) {
                ++row;
                tile = MapRenderer.map.tileAt(col, row);
                tileBit = 1 << tile;
            }
        }

        int groundY;
        if ((tileBit & 4976) != 0) {
            int offset = x & 15;
            if ((LevelMap.lastTileByte & 128) == 0) {
                offset = 16 - offset;
                this.collisionResult |= 64;
            } else {
                this.collisionResult |= 128;
            }

            if ((tileBit & 112) != 0) {
                // Example with offset 9 and 6 - tile = 1: (16 + 9) / 3 = 8, so the ground is 8
                // pixels above the row's bottom.
                groundY = (row + 1 << 4) - ((6 - tile << 4) + offset) / 3;
            } else if ((tileBit & 768) != 0) {
                groundY = (row + 1 << 4) - ((9 - tile << 4) + offset) / 2;
                this.collisionResult |= 256;
            } else {
                groundY = (row + 1 << 4) - offset;
            }
        } else {
            groundY = row << 4;
        }

        return groundY;
    }

    /**
     * Compares this actor's attack box with the other's body box; null gives false.
     */
    public final boolean attackBoxHits(Actor actor) {
        if (null != actor) {
            this.readBox(2, boxA);
            actor.readBox(1, boxB);
            return Collision.rectsOverlap(boxA, boxB);
        } else {
            return false;
        }
    }

    /**
     * Records a hit from actor on this actor for applyPendingHit, after presetting every snapshot
     * entry to 255. Damage is the attacker's frame value D plus its attribute 4, and for the hero
     * only the attribute part doubles on a crit: frame 3 and attribute 10 give 13, or 23 on a
     * crit, which also starts a screen shake. Other attackers leave criticalHit as it was.
     */
    public final boolean takeHitFrom(Actor actor) {
        boolean critical = false;
        for(int i = 0; i < this.snapshot.length; i++) {
            this.snapshot[i] = 255;
        }

        this.snapshot[0] = actor.readFrameA();
        this.snapshot[1] = actor.readFrameB();
        // The push is already signed by the attacker's facing, so applySnapshotMove adds it
        // directly.
        this.snapshot[2] = actor.readFrameC() * actor.getFacing();
        int damage;
        if (actor == GameCanvas.hero) {
            this.criticalHit = false;
            critical = actor.rollCrit();
            damage = actor.readFrameD() + actor.attributes[4] * (critical ? 2 : 1);
            if (critical) {
                EffectManager.startShake(2, 100);
            }

            this.criticalHit = critical;
        } else {
            damage = actor.readFrameD() + actor.attributes[4];
        }

        this.snapshot[3] = damage;
        this.snapshot[4] = actor.getFacing();
        return critical;
    }

    public final int readFrameA() {
        return this.animation.frameInfoA(this.actionIndex, this.animation.frameIndex);
    }

    public final int readFrameB() {
        return this.animation.frameInfoB(this.actionIndex, this.animation.frameIndex);
    }

    public final int readFrameC() {
        return this.animation.frameInfoC(this.actionIndex, this.animation.frameIndex);
    }

    public final int readFrameD() {
        return this.animation.frameInfoD(this.actionIndex, this.animation.frameIndex);
    }

    /**
     * Frame value C is the step distance in pixels that applyStepMove uses.
     */
    public final boolean hasMoveOffset() {
        return this.readFrameC() != 0;
    }

    public final void syncAnimSpeed() {
        this.animation.speed = this.readFrameB();
    }

    /**
     * Moves the actor by frame value C pixels: backwards when frame value D is 11, otherwise
     * forward, or in hitFacing's direction after a hit. Classes with table flag 8 move through
     * pendingVx, an impulse that computeSlide adds to velX; other classes are moved directly.
     */
    public final void applyStepMove() {
        if (this.readFrameD() == 11) {
            if (this.hasTableFlag(8)) {
                this.pendingVx = (this.readFrameC() << 8) * -this.getFacing();
                return;
            }

            this.posX += (this.readFrameC() << 8) * -this.getFacing();
            return;
        }

        int facing = this.hitFacing == 0 ? this.getFacing() : this.hitFacing;
        if (this.hasTableFlag(8)) {
            this.pendingVx = (this.readFrameC() << 8) * facing;
            return;
        }

        this.posX += (this.readFrameC() << 8) * facing;
    }

    public final void syncAnimSpeedSnapshot() {
        this.animation.speed = this.snapshot[1];
    }

    /**
     * Push taken from the snapshot, already signed; it uses the same impulse-or-direct rule as
     * applyStepMove.
     */
    public final void applySnapshotMove() {
        if (this.hasTableFlag(8)) {
            this.pendingVx = this.snapshot[2] << 8;
            return;
        }

        this.posX += this.snapshot[2] << 8;
    }

    /**
     * Consumes a hit marked by flag 0x800000, which tryHitHero sets; the flag is cleared first, so
     * the hit counts once, and effect slot 0 ends. If takeDamage accepts the hit and the actor
     * isn't frozen, the reaction from snapshot[0] plays; hitFacing is set after setAnimation,
     * which would otherwise reset it.
     */
    public final void applyPendingHit() {
        if (this.hasFlag(1082130432)) {
            this.clearFlags(1082130432);
            this.endEffect(0);
            if (this.takeDamage(this.snapshot[3]) && !this.hasFlag(1090519040)) {
                this.setAnimation(this.snapshot[0]);
                this.hitFacing = this.snapshot[4];
                this.syncAnimSpeedSnapshot();
                this.applySnapshotMove();
            }
        }
    }

    /**
     * True when the current frame of the current action carries the frame flag and the player's
     * mode is 0; update and tryHitHero use it to pick the frames that move or attack.
     */
    public final boolean isAnimDone() {
        if (this.animation == null) {
            return false;
        } else {
            return this.animation.hasFrameFlag(this.actionIndex, this.animation.frameIndex) && this.animation.mode == 0;
        }
    }

    /**
     * Hook called by applyMotion after each committed move; empty here.
     */
    public void onTick() {
    }

    /**
     * Tests the other actor's body box against the fixed rectangle in entries 10-13 of this
     * actor's row; actorId must be 0 or more.
     */
    public final boolean overlapsActor(Actor other) {
        other.readBox(1, boxA);
        readBoxFromTable(this.actorId, boxB);
        return Collision.rectsOverlap(boxA, boxB);
    }

    /**
     * Reports on which sides other touches this actor, or will within one step: 4 the side this
     * actor faces, 8 its back, 1 other above, 2 other below. Edges are extended by both velocities
     * when the two are closing on that side, or tested as they are when mask bit 16 asks for a
     * test regardless. A mask without bits 1, 2 or 4 returns 0 at once; the shared scratch boxes
     * are restored after each extension.
     */
    public final int computeBlockFlags(Actor other, int mask) {
        int flags = 0;
        if ((mask & 7) == 0) {
            return 0;
        } else {
            other.readBox(1, boxA);
            this.readBox(1, boxB);
            boolean always = (mask & 16) != 0;
            int a1;
            int a2;
            boolean moving;
            if ((mask & 4) == 4) {
                if (!this.hasFlag(-2147483647)) {
                    // Facing right, the front case: other is at or right of this actor, and other
                    // moves left or this actor moves right.
                    moving = !(other.velX >= 0 && this.velX <= 0 || other.posX < this.posX);
                    a1 = 0;
                    a2 = 2;
                } else {
                    moving = !(other.velX <= 0 && this.velX >= 0 || other.posX > this.posX);
                    a1 = 2;
                    a2 = 0;
                }

                if (always || moving) {
                    if (moving) {
                        // The other's left edge and this actor's right edge grow by their
                        // velocities in pixels.
                        boxA[a1] = (short)(boxA[a1] + (other.velX >> 8));
                        boxB[a2] = (short)(boxB[a2] + (this.velX >> 8));
                    }

                    if (Collision.rectsOverlap(boxA, boxB)) {
                        flags = 4;
                    }

                    if (moving) {
                        boxA[a1] = (short)(boxA[a1] - (other.velX >> 8));
                        boxB[a2] = (short)(boxB[a2] - (this.velX >> 8));
                    }
                }
            }

            if ((mask & 8) == 8) {
                if (!this.hasFlag(-2147483647)) {
                    moving = !(other.velX <= 0 && this.velX >= 0 || other.posX > this.posX);
                    a1 = 2;
                    a2 = 0;
                } else {
                    moving = !(other.velX >= 0 && this.velX <= 0 || other.posX < this.posX);
                    a1 = 0;
                    a2 = 2;
                }

                if (always || moving) {
                    if (moving) {
                        boxA[a1] = (short)(boxA[a1] + (other.velX >> 8));
                        boxB[a2] = (short)(boxB[a2] + (this.velX >> 8));
                    }

                    if (Collision.rectsOverlap(boxA, boxB)) {
                        flags |= 8;
                    }

                    if (moving) {
                        boxA[a1] = (short)(boxA[a1] - (other.velX >> 8));
                        boxB[a2] = (short)(boxB[a2] - (this.velX >> 8));
                    }
                }
            }

            if ((mask & 1) == 1) {
                // Closing vertically, with the other's bottom at or above this actor's vertical
                // middle; the other's bottom and this actor's top are extended.
                moving = !(other.velY <= 0 && this.velY >= 0 || (this.posY >> 8) + (this.animation.boxEdges[1] + this.animation.boxEdges[3]) / 2 < (other.posY >> 8) + other.animation.boxEdges[3]);
                if (always || moving) {
                    if (moving) {
                        boxA[3] = (short)(boxA[3] + (other.velY >> 8));
                        boxB[1] = (short)(boxB[1] + (this.velY >> 8));
                    }

                    if (Collision.rectsOverlap(boxA, boxB)) {
                        flags |= 1;
                    }

                    if (moving) {
                        boxA[3] = (short)(boxA[3] - (other.velY >> 8));
                        boxB[1] = (short)(boxB[1] - (this.velY >> 8));
                    }
                }
            }

            if ((mask & 2) == 2) {
                moving = !(other.velY >= 0 && this.velY <= 0 || (this.posY >> 8) + (this.animation.boxEdges[3] + this.animation.boxEdges[1]) / 2 > (other.posY >> 8) + other.animation.boxEdges[1]);
                if (always || moving) {
                    if (moving) {
                        boxA[1] = (short)(boxA[1] + (other.velY >> 8));
                        boxB[3] = (short)(boxB[3] + (this.velY >> 8));
                    }

                    if (Collision.rectsOverlap(boxA, boxB)) {
                        flags |= 2;
                    }

                    if (moving) {
                        boxA[1] = (short)(boxA[1] - (other.velY >> 8));
                        boxB[3] = (short)(boxB[3] - (this.velY >> 8));
                    }
                }
            }

            return flags;
        }
    }

    /**
     * Resolves contact with actor according to blockMask, snapping this actor against the other's
     * raw body box and marking the touched side with 10. Falling with bit 2, it lands on the
     * other's top and all motion stops; rising with bit 1, it is put under the other's bottom and
     * velY reverses; at rest, exact edge alignment counts as bottom or top contact. Otherwise bits
     * 4 and 8 push it one pixel clear horizontally; returns false only for a null actor.
     */
    public final boolean updateBlocking(Actor actor) {
        if (actor == null) {
            return false;
        }

        this.blockedLeft = -1;
        this.blockedRight = -1;
        this.blockedTop = -1;
        this.blockedBottom = -1;
        int offsetY = this.posY - actor.posY >> 8;
        actor.readBoxRaw(1, boxA);
        short[] otherBox = boxA;
        if (this.velY > 0) {
            if ((this.blockMask & 2) != 0) {
                this.posY = actor.posY + (otherBox[1] << 8);
                this.blockedBottom = 10;
                this.pendingDx = 0;
                this.velX = 0;
                this.pendingDy = 0;
                this.velY = 0;
                this.accelY = 0;
                return true;
            }
        } else if (this.velY < 0) {
            if ((this.blockMask & 1) != 0) {
                this.posY = actor.posY + (otherBox[3] << 8);
                this.velY = this.pendingDy = -this.velY;
                this.blockedTop = 10;
                return true;
            }
        } else {
            // offsetY places this actor's origin in the other's frame, so this compares this
            // actor's bottom with the other's top.
            if (offsetY + this.animation.boxEdges[3] == otherBox[1]) {
                this.blockedBottom = 10;
                return true;
            }

            if (offsetY + this.animation.boxEdges[1] == otherBox[3]) {
                this.blockedTop = 10;
                return true;
            }
        }

        if ((this.blockMask & 4) != 0) {
            if (this.hasFlag(-2147483647)) {
                this.blockedLeft = 10;
            } else {
                this.blockedRight = 10;
            }

            if (this.blockedLeft == 10) {
                // Blocked on the left: this box's left edge goes one pixel right of the other's
                // right edge.
                this.posX = actor.posX + (actor.animation.boxEdges[2] - this.animation.boxEdges[0] << 8);
                this.posX += 256;
            } else if (this.blockedRight == 10) {
                this.posX = actor.posX + (actor.animation.boxEdges[0] - this.animation.boxEdges[2] << 8);
                this.posX -= 256;
            }
        } else if ((this.blockMask & 8) != 0) {
            if (!this.hasFlag(-2147483647)) {
                this.blockedLeft = 10;
            } else {
                this.blockedRight = 10;
            }

            if (this.blockedLeft == 10) {
                this.posX = actor.posX + (actor.animation.boxEdges[2] - this.animation.boxEdges[0] << 8);
                this.posX += 256;
            } else if (this.blockedRight == 10) {
                this.posX = actor.posX + (actor.animation.boxEdges[0] - this.animation.boxEdges[2] << 8);
                this.posX -= 256;
            }
        }

        return true;
    }

    /**
     * Adds contact with the actor stood on to the terrain flags from scanTerrain.
     */
    public final void checkStandingContact() {
        if (this.standingOn != null && this.updateBlocking(this.standingOn)) {
            if (this.blockedTop == 10) {
                this.touchingTop = true;
            }

            if (this.blockedBottom == 10) {
                this.touchingGround = true;
            }

        }
    }

    /**
     * Returns the active actor for linkId; when it has no slot, it is first activated with force
     * and reset. Returns null when activation fails.
     */
    public final Actor getOrCreateActor(int linkId, boolean force) {
        if (GameCanvas.actorSlotOf[linkId] < 0) {
            Actor actor;
            if ((actor = GameCanvas.activateActor(linkId, force)) == null) {
                return null;
            }

            actor.reset();
        }

        return GameCanvas.actorSlots[GameCanvas.actorSlotOf[linkId]];
    }

    /**
     * Base per-tick logic; returns true only when no stop condition holds. It returns false on
     * screen 2, when an event script started and finished, when flag 0x20 is set, or when flag
     * 0x1000000 or 0x2000000 is set. Effects tick and pending hits are applied before those last
     * checks.
     */
    public boolean update() {
        if (GameCanvas.screenId == 2) {
            return false;
        }

        // Events start only outside screens 15-19 and while no script lock or auto-move is
        // counted.
        if (GameCanvas.screenId != 16 && GameCanvas.screenId != 19 && GameCanvas.screenId != 15 && GameCanvas.screenId != 17 && GameCanvas.screenId != 18 && ScriptState.lockCount == 0 && ScriptState.autoMoveCount == 0 && this.tryStartScript()) {
            return false;
        }

        if (this.hasFlag(-2147483616)) {
            return false;
        }

        this.updateEffects();
        this.applyPendingHit();
        if (this.isLocked() && !this.spawned) {
            return false;
        }

        if (!this.hasFlag(1090519040) && !this.hasFlag(1107296256)) {
            // On flagged frames with a step distance, the frame's step move is applied.
            if (this.isAnimDone() && this.hasMoveOffset()) {
                this.applyStepMove();
            }

            return true;
        }

        return false;
    }

    public final boolean isLocked() {
        return false;
    }

    /**
     * Attacks the hero when this actor's attack box is non-empty, the current frame is flagged and
     * the box overlaps the hero's body. The hero gets flag 0x800000 and a filled snapshot, applied
     * on its next update; if the attacker isn't ahead of the hero's facing, the hero is turned
     * around with reflect. The attacker's animation speed is also set from its frame value B.
     */
    public final void tryHitHero() {
        this.readBox(2, boxA);
        if (boxA[0] == boxA[2] || boxA[1] == boxA[3]) {
            return;
        }

        if (!this.isAnimDone()) {
            return;
        }

        if (this.attackBoxHits(GameCanvas.hero)) {
            Actor hero = GameCanvas.hero;
            this.syncAnimSpeed();
            hero.addFlags(1082130432);
            hero.takeHitFrom(this);
            if (!hero.isLeftOf(this)) {
                hero.reflect();
            }
        }
    }

    /**
     * Draws the animation at the actor's pixel position, then the floating texts in screen
     * coordinates (position minus Camera.cameraX/Y), the overhead animation and the status effect;
     * animation id 16 is drawn only on screen 4.
     */
    public void draw(Graphics g) {
        if (this.animation == null) {
            this.tintColor = -1;
            return;
        }

        if (this.animationId == 16 && GameCanvas.screenId != 4) {
            this.tintColor = -1;
            return;
        }

        this.animation.setPosition(this.posX >> 8, this.posY >> 8);
        this.animation.draw(g, null);
        this.drawFloatingTexts(g, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY);
        this.drawPublicAnim(g);
        this.drawEffects(g);
    }

    public static final byte[][] defaultFrameData() {
        return new byte[][]{emptyFrame, new byte[0]};
    }

    /**
     * n is used only when s is null, so a negative n gives a text starting with "-", which
     * drawFloatingTexts turns into a damage effect.
     */
    public final void addFloatingText(int n, String s, byte type) {
        if (s == null) {
            s = String.valueOf(n);
        }

        // entries are {text, age, type}
        this.messages.addElement(new String[]{s, String.valueOf(0), String.valueOf(type)});
    }

    /**
     * A text starting with "-" goes at once to Effects.spawnEffect with its value made positive
     * (variant 1 for a non-zero type, 0 otherwise) and is removed. Other texts rise 3 pixels per
     * draw from 25 pixels above the anchor, stacked 20 pixels apart, and are dropped after their
     * 20th draw. Ages are stored as strings, so each draw parses and rewrites them.
     */
    public final void drawFloatingTexts(Graphics g, int x, int y) {
        if (this.messages.size() == 0) {
            return;
        }

        int totalHeight = 0;
        if (GameCanvas.hudImages[0] != null) {
            GameCanvas.hudImages[0].getWidth();
            GameCanvas.hudImages[0].getHeight();
        }

        if (GameCanvas.hudImages[1] != null) {
            GameCanvas.hudImages[1].getWidth();
            GameCanvas.hudImages[1].getHeight();
        }

        for(int i = 0; i < this.messages.size(); ++i) {
            String[] segments;
            int counter = Integer.parseInt((segments = (String[])this.messages.elementAt(i))[1]);
            int textY = Integer.parseInt(segments[2]);
            if (segments[0].startsWith("-")) {
                if (textY != 0) {
                    Effects.spawnEffect(0, -Integer.parseInt(segments[0]), x, y, 1, 0);
                } else {
                    Effects.spawnEffect(0, -Integer.parseInt(segments[0]), x, y, 0, 0);
                }

                // i-- keeps the loop on the entry that moved into this index.
                this.messages.removeElementAt(i--);
            } else {
                ++counter;
                if (counter > 0) {
                    // Example: the first drawn text at age 1 sits at y - 28, and the second at age
                    // 1 at y - 48.
                    Collision.drawOutlinedString(g, segments[0], x, y - 25 - counter * 3 - totalHeight++ * 20, 33, 16764672, 9262607);
                }

                // Removed and reinserted at the same index with its new age; at age 20 it stays
                // removed, and i steps back.
                this.messages.removeElementAt(i);
                if (counter < 20) {
                    segments[1] = String.valueOf(counter);
                    segments[2] = String.valueOf(textY);
                    this.messages.insertElementAt(segments, i);
                } else {
                    --i;
                }
            }
        }

    }

    /**
     * Keeps attributes[2] within [0, attributes[3]] and power within [0, attributes[1]].
     */
    public final void clampStats() {
        if (this.attributes[2] < 0) {
            this.attributes[2] = 0;
        } else if (this.attributes[2] > this.attributes[3]) {
            this.attributes[2] = this.attributes[3];
        }

        if (this.attributes[0] < 0) {
            this.attributes[0] = 0;
        } else if (this.attributes[0] > this.attributes[1]) {
            this.attributes[0] = this.attributes[1];
        }

    }

    /**
     * Records a new id only when it differs; createPublicAnim builds a player only when none
     * exists, so an animation already showing isn't replaced.
     */
    public final void setPublicAnim(int animId) {
        if (this.publicAnimId != animId) {
            this.publicAnimId = animId;
            this.createPublicAnim(0);
        }

    }

    /**
     * Kinds 0-3 pick one of the four ActorTable public animation ids; other kinds leave -1 and
     * log. The player is built only when publicAnim is null, centred over the body box and 20
     * pixels above its top.
     */
    public final void createPublicAnim(int kind) {
        if (this.publicAnimId == -1) {
            return;
        }

        short animIndex = -1;
        switch(kind) {
            case 0:
                animIndex = ActorTable.publicAnimIdA;
                break;
            case 1:
                animIndex = ActorTable.publicAnimIdB;
                break;
            case 2:
                animIndex = ActorTable.publicAnimIdC;
                break;
            case 3:
                animIndex = ActorTable.publicAnimIdD;
                break;
            case 4:
                animIndex = -1;
                break;
            case 5:
                animIndex = -1;
                break;
            default:
                break;
        }

        if (animIndex < 0 || animIndex > ActorTable.animations.length) {
            System.out.println(">>公共动画绘制(): Public AnimationID=" + animIndex + ", 请检测公共动画的设置是否正确！！！！！");
        }

        if (this.publicAnim == null) {
            int animX = (this.posX >> 8) + (this.animation.boxEdges[0] + this.animation.boxEdges[2]) / 2;
            int animY = (this.posY >> 8) + this.animation.boxEdges[1] - 20;
            this.publicAnim = new AnimPlayer(ActorTable.animations[animIndex], animX, animY, this.publicAnimId);
        }

    }

    /**
     * When GameCanvas.drawPortrait returns true, the animation and its id are dropped, so
     * setPublicAnim can show the next one.
     */
    public final void drawPublicAnim(Graphics g) {
        if (this.publicAnim == null) {
            return;
        }

        if (GameCanvas.drawPortrait(g, this.publicAnim)) {
            this.publicAnim = null;
            this.publicAnimId = -1;
        }

    }

    /**
     * Scripted move: pushTimerX/Y hold the remaining distance in fixed point and drop by the
     * absolute velocity each tick; when both reach 0 the move ends and ScriptState.autoMoveCount
     * is decremented. The timers shrink before the actor moves, so 32 pixels (8192) at 2 pixels
     * per tick (512) ends on the 16th call after 15 moves, with slow mode off and nothing in the
     * way.
     */
    public final void updateAutoMove() {
        if (this.velX == 0) {
            this.pushTimerX = 0;
        } else {
            this.pushTimerX -= Math.abs(this.velX);
        }

        if (this.pushTimerX <= 0) {
            this.pushTimerX = 0;
        }

        if (this.velY == 0) {
            this.pushTimerY = 0;
        } else {
            this.pushTimerY -= Math.abs(this.velY);
        }

        if (this.pushTimerY <= 0) {
            this.pushTimerY = 0;
        }

        System.out.println("Script.autoMoveActorCounter -----" + ScriptState.autoMoveCount);
        if (this.pushTimerX <= 0 && this.pushTimerY <= 0) {
            this.autoMoving = false;
            --ScriptState.autoMoveCount;
        }

        if (!this.autoMoving) {
            return;
        }

        if (Camera.focus != null) {
            Camera.focus.updateCamera();
        }

        this.applyMotion();
    }

    /**
     * Waits delayTimer ticks, starts queuedAnim once, advances the animation and counts loops
     * through animation flag 4. When repeatCount reaches 0, it stops, decrements
     * ScriptState.lockCount, and either returns to pendingAnim or holds the action's last frame; a
     * repeatCount of 0 ends after the first advancing tick.
     */
    public final void tickTimedAnim() {
        if (!this.timerActive) {
            return;
        }

        if (this.delayTimer > 0) {
            --this.delayTimer;
            return;
        }

        if (this.queuedAnim > 0 && this.delayTimer == 0) {
            this.delayTimer = -1;
            this.animation.clearFlag(15);
            this.setAnimation(this.queuedAnim);
        }

        this.updateAnim();
        if (this.repeatCount > 0 && this.animation.hasFlag(4)) {
            --this.repeatCount;
            if (this.repeatCount > 0) {
                // Flag 4 is cleared only while loops remain, so the last loop's flag stays set.
                this.animation.clearFlag(4);
            }
        }

        if (this.repeatCount == 0) {
            this.timerActive = false;
            --ScriptState.lockCount;
            if (this.returnAfter) {
                this.setAnimation(this.pendingAnim);
            } else {
                int lastFrame = this.animation.frameCount(this.actionIndex) - 1;
                this.animation.setCounter(this.actionIndex, lastFrame, 1);
            }
        }

        if (Camera.focus != null) {
            Camera.focus.updateCamera();
        }

    }

    /**
     * Returns 1 or 3: spareValue 1 gives 1 for everyone, 2 gives 1 for classes other than 0, and 0
     * gives 1 for class 0; every other case gives 1 while EffectManager is suspended and 3
     * otherwise.
     */
    public final int getTickStep() {
        if (EffectManager.spareValue == 1) {
            return 1;
        } else if (EffectManager.spareValue == 2) {
            if (this.classId != 0) {
                return 1;
            }
        } else if (EffectManager.spareValue == 0 && this.classId == 0) {
            return 1;
        }

        if (EffectManager.suspended) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Spawns an anonymous actor (id -1) that copies class and action from the active actor for
     * linkId, at a position given in fixed point, not pixels. category -1 keeps reset's update
     * from starting an event, and linkIndex is set after reset because reset clears it. If linkId
     * has no active actor, the new one is despawned and null is returned.
     */
    public static final Actor createFromLink(int linkId, int posX, int posY, boolean facingLeft) {
        GameCanvas.setActorClass(linkId);
        Actor created;
        if ((created = GameCanvas.activateActor(-1, true)) == null) {
            System.out.println("****创建对象为null******");
            return null;
        } else {
            if (GameCanvas.actorSlotOf[linkId] != -1) {
                Actor source = GameCanvas.actorSlots[GameCanvas.actorSlotOf[linkId]];
                created.posX = posX;
                created.posY = posY;
                created.classId = source.classId;
                created.actionIndex = source.actionIndex;
                created.category = -1;
                created.animationId = created.classId < 0 ? -1 : ActorTable.classAnimIds[created.classId];
                created.setFacing(facingLeft ? -1 : 1);
                created.reset();
                created.linkIndex = linkId;
                if (created.actionIndex != -1) {
                    created.setAnimation(created.actionIndex);
                }

                created.addFlags(-2147483640);
                created.addFlags(-2147483644);
                return created;
            } else {
                System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
                created.despawn(false);
                return null;
            }
        }
    }

    /**
     * Refuses damage while stunned or already at 0 power. Otherwise it sets flag 0x100000 and
     * returns true, even when applyPowerChange dodged the hit.
     */
    public boolean takeDamage(int damage) {
        if (this.stunTimer > 0) {
            return false;
        } else if (this.attributes[0] <= 0) {
            return false;
        } else {
            this.applyPowerChange(-damage);
            this.addFlags(1074790400);
            return true;
        }
    }

    /**
     * Changes power (attributes[0]) by delta and shows floating text. Damage is ignored at 0 power
     * or while stunned (returns false), can be dodged, and is reduced by defense attributes[5]:
     * delta -50 with defense 20 gives 50 * 90 / 100 - 20 = 25, so delta becomes -5 - 25 = -30;
     * when defense exceeds 90% of the hit, 1 point is taken. Reaching 0 ends effects and sets flag
     * 0x100000; a zero delta changes nothing and still returns true.
     */
    public final boolean applyPowerChange(int delta) {
        if (delta < 0) {
            if (this.attributes[0] <= 0 || this.stunTimer > 0) {
                return false;
            }

            if (Collision.randomRange(0, 100) <= this.dodgeChance) {
                return true;
            }

            if (this.attributes[5] > 0) {
                int defenseValue;
                if ((defenseValue = Math.abs(delta) * 90 / 100 - this.attributes[5]) < 0) {
                    delta = -1;
                } else {
                    delta = delta * 10 / 100 - defenseValue;
                }

                // Small hits can round to 0, as delta -5 with defense 4 gives 0 - 0; at least 1
                // point is still taken.
                if (delta == 0) {
                    delta = -1;
                }
            }

            if (this.criticalHit) {
                this.addFloatingText(delta, null, (byte) 1);
            } else if (delta != 0) {
                this.addFloatingText(delta, null, (byte) 0);
            }

            this.attributes[0] += delta;
            if (this.attributes[0] <= 0) {
                this.endAllEffects();
                this.addFlags(1074790400);
            }

            this.clampPower();
        } else if (delta > 0) {
            this.addFloatingText(delta, "Power" + delta, (byte) 1);
            this.attributes[0] += delta;
            this.clampPower();
        }

        return true;
    }

    public final void clampPower() {
        if (this.attributes[0] < 0) {
            this.attributes[0] = 0;
        } else if (this.attributes[0] > this.attributes[1]) {
            this.attributes[0] = this.attributes[1];
        }

    }

    /**
     * No gain once attributes[19] reaches 99; otherwise exp, times expMultiplier when that is
     * above 1, is added to attributes[35], and the text is always shown on the hero.
     */
    public final void gainExp(int exp) {
        if (this.attributes[19] >= 99) {
            return;
        }

        int gained = exp * (expMultiplier > 1 ? expMultiplier : 1);
        this.attributes[35] += gained;
        GameCanvas.hero.addFloatingText(0, "EXP" + gained, (byte) 1);
    }

    /**
     * Runs once per reset for classes with table flag 128, when the actor enters state 4. It adds
     * row entry 21 to hero attribute 36, grants experience from a cubic in entry 26, and rolls
     * once for two drop tables. getTableValue masks keys to 8 bits, so 16399 reads entry 15.
     */
    public final void triggerSkills() {
        if (!this.hasTableFlag(128) || this.skillUsed) {
            return;
        }

        this.skillUsed = true;
        short bonus;
        if ((bonus = this.getTableValue(16405)) > 0) {
            GameCanvas.hero.attributes[36] += bonus;
        }

        if (ActorTable.classKinds[this.classId] != 9) {
            short level = this.getTableValue(16411);
            // Each coefficient is divided by 100 with integer truncation, so coefficients under
            // 100 add nothing. Example: 200, 0, 500, 0 with value 3 give 2 * 27 + 5 * 3 = 69.
            int coefA = AttrTable.levelValues[level][11][0] / 100;
            int coefB = AttrTable.levelValues[level][11][1] / 100;
            int coefC = AttrTable.levelValues[level][11][2] / 100;
            int coefD = AttrTable.levelValues[level][11][3] / 100;
            short value = this.getTableValue(16410);
            // cubic experience formula
            int exp;
            // Granted only when the result is positive and entry 20 is non-zero.
            if ((exp = coefA * value * value * value + coefB * value * value + coefC * value + coefD) > 0 && this.getTableValue(16404) != 0) {
                GameCanvas.hero.gainExp(exp);
            }
        }

        int roll;
        // One roll serves both drops, so when entry 17 is not above entry 15, the second drop
        // happens only together with the first.
        if ((roll = Collision.randomRange(0, 100)) < this.getTableValue(16399)) {
            short linkId = this.getTableValue(16406);
            short count = this.getTableValue(16400);
            if (linkId >= 0 && count > 0) {
                Actor template;
                // A missing template ends the method here, which also skips the second drop.
                if ((template = this.getOrCreateActor(linkId, true)) == null) {
                    return;
                }

                // The template's own entry 15 is copied into each drop's timers[0].
                template.timers[0] = template.getTableValue(16399);

                for(int i = 0; i < count; ++i) {
                    Actor drop;
                    if ((drop = createFromLink(linkId, this.posX, this.posY, this.getFacing() == -1)) != null) {
                        drop.timers[0] = template.timers[0];
                        // Drops get a sideways speed between -5 and 5 pixels per tick and an
                        // upward speed of 9 to 16, with 2 pixels per tick² of acceleration toward
                        // larger y.
                        drop.velX = Collision.randomRange(-5, 5) << 8;
                        drop.velY = Collision.randomRange(-16, -9) << 8;
                        drop.accelY = 512;
                    }
                }
            }
        }

        if (roll < this.getTableValue(16401)) {
            short linkId = this.getTableValue(16407);
            short second = this.getTableValue(16403);
            short first = this.getTableValue(16402);
            Actor drop = null;
            if (linkId >= 0) {
                drop = createFromLink(linkId, this.posX, this.posY, this.getFacing() == -1);
            }

            if (drop != null) {
                drop.timers[0] = first;
                drop.timers[1] = second;
            }
        }

    }

    /**
     * Ticks both effect slots, or ends them all at 0 power. Slot 0 ends when its timer runs out;
     * slot 1 first switches its status animation from action 12 to 13 and ends when that action
     * sets flag 4. While active, slot 1 takes effectValue power whenever its timer is a multiple
     * of 60, including -60 and below while it waits for that end.
     */
    public final void updateEffects() {
        if (this.attributes[0] <= 0) {
            this.endAllEffects();
            return;
        }

        for(byte index = 0; index < this.effectActive.length; ++index) {
            if (this.effectActive[index]) {
                --this.effectTimer[index];
                if (this.effectTimer[index] <= 0) {
                    if (index == 1) {
                        if (this.statusAnim.actionId == 12) {
                            this.statusAnim.setAction(13);
                        } else if (this.statusAnim.hasFlag(4)) {
                            this.endEffect(index);
                        }
                    } else {
                        this.endEffect(index);
                    }
                }

                if (!this.effectActive[index]) {
                    continue;
                }

                switch(index) {
                    case 1:
                        if (this.effectTimer[index] % 60 == 0) {
                            this.applyPowerChange(-this.effectValue[index]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Only the highest active slot is drawn, because both slots share statusAnim: slot 1 at 10
     * pixels above the middle of the body box, slot 0 at 10 pixels above its top.
     */
    public final void drawEffects(Graphics g) {
        if (this.statusAnim == null) {
            return;
        }

        for(byte index = 1; index >= 0; --index) {
            if (this.effectActive[index]) {
                if (this.statusAnim != null) {
                    this.statusAnim.x = this.posX >> 8;
                    this.readBox(1, boxA);
                    if (index == 1) {
                        this.statusAnim.y = (boxA[1] + boxA[3] >> 1) - 10;
                    } else {
                        this.statusAnim.y = boxA[1] - 10;
                    }

                    this.statusAnim.draw(g, null);
                }

                return;
            }
        }

    }

    /**
     * Case 0 falls through to the common reset, so ending slot 0 also clears flag 0x2000000, which
     * stops update, drops impulses and returns the actor to state 0. Inactive slots are left
     * alone.
     */
    public final void endEffect(int index) {
        if (!this.effectActive[index]) {
            return;
        }

        switch(index) {
            case 0:
                this.clearFlags(1107296256);
                this.pendingVy = 0;
                this.pendingVx = 0;
                this.changeState(0);
            default:
                this.effectActive[index] = false;
                this.effectTimer[index] = 0;
                this.effectValue[index] = 0;
        }
    }

    public final void endAllEffects() {
        for(int i = 0; i < 2; ++i) {
            if (this.effectActive[i]) {
                this.endEffect(i);
            }
        }

    }

    /**
     * Crit when Collision.randomRange(0, 100) is at most attributes[6].
     */
    public final boolean rollCrit() {
        return Collision.randomRange(0, 100) <= this.attributes[6];
    }
}
