/*
 * Drives the player actor through a one-button launch-and-glide run in fixed point, where
 * positions and speeds carry eight fractional bits, so value >> 8 gives pixels. Each frame, update
 * calls the base update and then updatePlayer. updatePlayer runs the frame command, the combo-mask
 * window, the handler for the current action state, the countdown timers and the distance tally,
 * in that order, before applyMotion moves the actor. The static distance counters span the whole
 * run: updateScroll wraps the hero back near the map start and banks runDistance into
 * carriedDistance, and updateGoal compares the total with the level goal to unlock the next level.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor
{
    /**
     * Pixel distance of the run: runDistance since the last wrap plus carriedDistance banked by
     * earlier wraps. updatePlayer recomputes it each frame and resetRun zeroes it.
     */
    public static int totalDistance = 0;
    public static int runDistance = 0;
    public static int carriedDistance = 0;
    /**
     * Zeroed together with the distance counters in resetRun.
     */
    public static int bonusCount = 0;
    public static int bonusTotal = 0;
    public static boolean enabled = true;
    /**
     * When set, updateAir returns right after the scroll wrap, so no landing, zone or speed change
     * happens. resetRun clears it.
     */
    public boolean skipPhysics;
    /**
     * While positive, updateAir does not clamp velY to groundThresholdLow or fallLimit, and holds
     * accelY at 0 when not boosting. tickTimers counts it down.
     */
    public int ignoreWallsTimer;
    /**
     * While nonzero, boosting in updateAir costs no energy.
     */
    public int hurtTimer;
    /**
     * Set to 20 at launch. While positive, updateAir applies no horizontal drag.
     */
    public int jumpCooldown;
    /**
     * Pixel x where the current run segment starts. It stays -1 until resetRun or updateScroll
     * sets it.
     */
    public int startX;
    /**
     * Launch values in whole pixels per frame, chosen by setLaunchByDistance and shifted left by 8
     * in beginJump.
     */
    private int launchSpeedX;
    private int launchSpeedY;
    private int launchAccelY;
    /**
     * Cruise speed: 1024 is 4 pixels per frame. Above it, drag slows velX. At or below it, gliding
     * adds accelX 64.
     */
    private int groundThresholdHigh;
    /**
     * Upward velY cap while boosting (-512 is -2 pixels per frame).
     */
    private int groundThresholdLow;
    /**
     * While not boosting, velY is clamped here, so the hero never rises faster than 3 pixels per
     * frame.
     */
    private int fallLimit;
    /**
     * Hard cap on velX, 15 pixels per frame.
     */
    private int maxSpeedX;
    /**
     * Velocities given when the hero touches ground and starts sliding.
     */
    private int slideSpeedX;
    private int slideSpeedY;
    /**
     * Pixel offsets added once to the position at launch, forward and upward.
     */
    private int forwardSpeed;
    private int verticalSpeed;
    /**
     * Speeds in pixels per frame. findZone reads column 0 of rows 0-4 as a minimum x speed while
     * rising, and column 1 of rows 5-8 as a maximum y speed while falling.
     */
    private static final int[][] zoneTable;
    /**
     * -1 before launch. beginJump sets it to 0 and updateZone refreshes it each air frame.
     */
    public int currentZone;
    private int previousZone;
    /**
     * Frames left for tickComboMask to watch keys. Set to -1 once a matching press is found.
     */
    public int comboTimer;
    /**
     * Rows match bit positions of pendingKeyMask and columns match difficulty, so difficulty must
     * stay within 0-2.
     */
    public static final int[][] keyMaskTable;
    public static final int keyMaskCount;
    public static int pendingKeyMask;
    public static byte difficulty;
    public static boolean restartFlag;
    public AnimPlayer effectSprite;
    public boolean showEffect;
    public Hashtable cache;
    public Hashtable cacheSecondary;
    public short[] tileMap;
    /**
     * Two shared snapshot players, filled by createSprites and cycled by rotateSprites.
     */
    public static AnimPlayer[] ghostSprites;
    public AnimPlayer tempSprite;
    public int savedState;
    public int coins;
    public int keys;
    public int redrawCounter;
    public static boolean demoShown;
    
    static {
        zoneTable = new int[][] { { 4, 0 }, { 3, -2 }, { 2, -2 }, { 1, -2 }, { 0, -1 }, { 3, 1 }, { 2, 2 }, { 1, 3 }, { 0, 5 } };
        keyMaskTable = new int[][] { { 16384, 16384, 16384 }, { 16384, 16384, 16384 }, { 16384, 16384, 16384 } };
        // Three rows, so tickComboMask examines only bits 0-2 of pendingKeyMask.
        keyMaskCount = Hero.keyMaskTable.length;
        Hero.ghostSprites = new AnimPlayer[2];
    }
    
    public Hero() {
        this.skipPhysics = false;
        this.ignoreWallsTimer = 0;
        this.hurtTimer = 0;
        this.jumpCooldown = 0;
        // -1 marks that no run start is known yet. The idle state sets the real value through
        // resetRun.
        this.startX = -1;
        this.launchSpeedX = 4;
        this.launchSpeedY = -2;
        this.launchAccelY = 0;
        this.groundThresholdHigh = 1024;
        this.groundThresholdLow = -512;
        this.fallLimit = -768;
        this.maxSpeedX = 3840;
        this.slideSpeedX = 1024;
        this.slideSpeedY = 0;
        this.forwardSpeed = 0;
        this.verticalSpeed = 0;
        this.currentZone = -1;
        this.previousZone = -1;
        this.cache = new Hashtable();
        this.cacheSecondary = new Hashtable();
        this.tintColor = 15661575;
    }
    
    /**
     * Restores the base state, sets two collision flag bits and enters action 0 with its
     * animation. It also rebuilds the ghost sprites and drops the aux and effect players, so
     * paintIntro and paintEffect recreate them lazily.
     */
    @Override
    public final void reset() {
        super.reset();
        this.collisionFlags |= 0x1000001;
        this.setAction(0, -1, true);
        this.createSprites();
        this.auxAnimation = null;
        this.effectSprite = null;
    }
    
    /**
     * Zeroes every attribute, then gives attributes 0 and 1 the value 200. attributes[0] is the
     * energy updateAir spends at 2 per boosted frame, so a full bar lasts 100 frames outside
     * hurtTimer.
     */
    public final void clearInventory() {
        for (int i = 0; i < this.attributes.length; ++i) {
            this.attributes[i] = 0;
        }
        this.attributes[1] = (this.attributes[0] = 200);
        this.animationId = 0;
    }
    
    /**
     * Assigns the other hero's tables and attribute array by reference, so later changes through
     * either hero show in both.
     */
    public final void copyFrom(final Hero hero) {
        this.cache = hero.cache;
        this.cacheSecondary = hero.cacheSecondary;
        this.attributes = hero.attributes;
    }
    
    /**
     * Bit 0 of collisionFlags is set only in states 0-2 while not standing on an actor. Any other
     * state, such as air state 4, clears it. Always returns true.
     */
    @Override
    public final boolean changeState(final int state) {
        super.changeState(state);
        if ((state == 1 || state == 0 || state == 2) && this.standingOn == null) {
            this.collisionFlags |= 0x1;
        }
        else {
            this.collisionFlags &= 0xFFFFFFFE;
        }
        this.defaultCameraMode = 1293;
        return true;
    }
    
    /**
     * Changes state first. Only if playAnim is true does it apply animMode (unless -1) and choose
     * the state's animation: states 0-3 keep their own index, 4 uses 11, 5 uses 20 and 6 uses 23.
     * updateFall and beginJump pass false because setLaunchByDistance picks the animation instead.
     */
    public final boolean setAction(final int actionIndex, final int animMode, final boolean playAnim) {
        this.changeState(actionIndex);
        if (playAnim) {
            if (animMode != -1) {
                this.animation.mode = animMode;
            }
            switch (actionIndex) {
                case 0: {
                    this.setAnimation(0);
                    break;
                }
                case 1: {
                    this.setAnimation(1);
                    break;
                }
                case 2: {
                    this.setAnimation(2);
                    break;
                }
                case 3: {
                    this.setAnimation(3);
                    break;
                }
                case 4: {
                    this.setAnimation(11);
                    break;
                }
                case 5: {
                    this.setAnimation(20);
                    break;
                }
                case 6: {
                    this.setAnimation(23);
                    break;
                }
            }
        }
        return true;
    }
    
    /**
     * The 12-frame stun starts only when the base class accepts the damage. draw skips odd stun
     * frames, so the hero flickers.
     */
    @Override
    public final boolean takeDamage(final int amount) {
        if (super.takeDamage(amount)) {
            this.stunTimer = 12;
            return true;
        }
        return false;
    }
    
    private void updatePlayer() {
        this.handleCommand(this.readFrameD());
        this.tickComboMask();
        // Exactly one handler runs per frame, chosen by actionState.
        switch (this.actionState) {
            case 0: {
                this.updateIdle();
                break;
            }
            case 1: {
                this.updateMove();
                break;
            }
            case 2: {
                this.updateFall();
                break;
            }
            case 3: {
                this.beginJump();
                break;
            }
            case 4: {
                this.updateAir();
                break;
            }
            case 5: {
                this.updateSlide();
                break;
            }
            case 6: {
                this.updateGoal();
                break;
            }
        }
        // Timers tick after the handlers, so beginJump's jumpCooldown of 20 is already 19 by the
        // end of the launch frame.
        this.tickTimers();
        Hero.runDistance = (this.posX >> 8) - this.startX;
        Hero.totalDistance = Hero.runDistance + Hero.carriedDistance;
    }
    
    private void updateIdle() {
        // Runs every idle frame, so startX follows the hero and all counters stay zero until the
        // run begins.
        this.resetRun();
        if (KeyInput.isKeyPressed(16384)) {
            this.setAction(1, -1, true);
        }
    }
    
    private void updateMove() {
        // Flag 4 of the animation gates the move to state 2.
        if (this.animation.hasFlag(4)) {
            this.setAction(2, -1, true);
        }
    }
    
    private void updateFall() {
        if (KeyInput.isKeyPressed(16384)) {
            // The state changes without changing the animation, because setLaunchByDistance sets
            // it. With 40, the branch below 52 applies: animation 8, launch speed (2, -2) and
            // offsets 50 forward and 70 up.
            this.setAction(3, -1, false);
            this.setLaunchByDistance(40, 0);
        }
    }
    
    /**
     * Phase 0 picks a launch tier by distance: exactly 0, below 13, 26, 39, 52, 64, or exactly 64.
     * Negative distances fall into the below-13 tier, and distances above 64 change nothing. Phase
     * 1 picks only the airborne animation for distances 4-10 and ignores other values.
     */
    public final void setLaunchByDistance(final int distance, final int phase) {
        if (phase == 0) {
            if (distance == 0) {
                this.setAnimation(4);
                this.launchSpeedX = 4;
                this.launchSpeedY = 0;
                this.forwardSpeed = 80;
                this.verticalSpeed = 40;
                return;
            }
            if (distance < 13) {
                this.setAnimation(5);
                this.launchSpeedX = 3;
                this.launchSpeedY = -1;
                this.forwardSpeed = 70;
                this.verticalSpeed = 50;
                return;
            }
            if (distance < 26) {
                this.setAnimation(6);
                this.launchSpeedX = 3;
                this.launchSpeedY = -1;
                this.forwardSpeed = 65;
                this.verticalSpeed = 55;
                return;
            }
            if (distance < 39) {
                this.setAnimation(7);
                this.launchSpeedX = 3;
                this.launchSpeedY = -1;
                this.forwardSpeed = 60;
                this.verticalSpeed = 60;
                return;
            }
            if (distance < 52) {
                this.setAnimation(8);
                this.launchSpeedX = 2;
                this.launchSpeedY = -2;
                this.forwardSpeed = 50;
                this.verticalSpeed = 70;
                return;
            }
            if (distance < 64) {
                this.setAnimation(9);
                this.launchSpeedX = 2;
                this.launchSpeedY = -1;
                this.forwardSpeed = 40;
                this.verticalSpeed = 80;
                return;
            }
            if (distance == 64) {
                this.setAnimation(10);
                this.launchSpeedX = 0;
                this.launchSpeedY = -1;
                this.forwardSpeed = 20;
                this.verticalSpeed = 110;
                return;
            }
        }
        else if (phase == 1) {
            switch (distance) {
                case 4: {
                    this.setAnimation(11);
                    break;
                }
                case 5:
                case 6: {
                    this.setAnimation(12);
                    break;
                }
                case 7: {
                    this.setAnimation(13);
                    break;
                }
                case 8:
                case 9: {
                    this.setAnimation(14);
                    break;
                }
                case 10: {
                    this.setAnimation(15);
                    break;
                }
            }
        }
    }
    
    private void beginJump() {
        if (this.animation.hasFlag(4)) {
            // Whole pixels become fixed point here. Distance 40 gives velX 512 and velY -512, and
            // the position jumps 50 px forward and 70 px up, since posY decreases upward.
            this.velX = this.launchSpeedX << 8;
            this.velY = this.launchSpeedY << 8;
            this.accelY = this.launchAccelY << 8;
            this.posX += this.forwardSpeed << 8;
            this.posY -= this.verticalSpeed << 8;
            this.setAction(4, -1, false);
            // Phase 1 is keyed by actionIndex, so only values 4-10 switch the animation.
            this.setLaunchByDistance(this.actionIndex, 1);
            this.currentZone = 0;
            this.jumpCooldown = 20;
        }
    }
    
    private void updateAir() {
        // The wrap check runs before skipPhysics, so the hero can still wrap while physics is
        // frozen.
        this.updateScroll();
        if (this.skipPhysics) {
            return;
        }
        if (this.touchingGround) {
            // Landing swaps air motion for a slide at 4 px/frame with friction accelX -16.
            this.velY = this.slideSpeedY;
            this.velX = this.slideSpeedX;
            this.accelY = 0;
            this.accelX = -16;
            this.setAction(5, -1, true);
            return;
        }
        this.updateZone();
        // Drag applies only above cruise speed and after the launch cooldown. Within 256 of
        // cruise, the speed snaps: velX 1200 is 176 over, so it becomes 1024 with no drag.
        if (this.velX > this.groundThresholdHigh && this.jumpCooldown <= 0) {
            this.accelX = -16;
            if (this.velX - this.groundThresholdHigh < 256) {
                this.velX = this.groundThresholdHigh;
                this.accelX = 0;
            }
        }
        else {
            this.accelX = 0;
        }
        if (this.velX > this.maxSpeedX) {
            this.velX = this.maxSpeedX;
        }
        // Half-step integration adds half the acceleration with integer truncation: velY -512 with
        // accelY 16 gives (-1024 + 16) / 2 = -504.
        this.velY = (this.velY + this.velY + this.accelY) / 2;
        this.velX = (this.velX + this.velX + this.accelX) / 2;
        // Boosting takes key 128 or 16384, held or newly pressed, and needs energy left.
        if ((KeyInput.isKeyHeld(128) || KeyInput.isKeyPressed(128) || KeyInput.isKeyHeld(16384) || KeyInput.isKeyPressed(16384)) && this.attributes[0] > 0) {
            if (this.hurtTimer == 0) {
                this.attributes[0] -= 2;
            }
            if (this.attributes[0] < 0) {
                this.attributes[0] = 0;
            }
            // Below the cap, an upward push of -256 is applied. At or past the cap, velY is pinned
            // to -512 unless ignoreWallsTimer is running.
            if (this.velY > this.groundThresholdLow) {
                this.accelY = -256;
            }
            if (this.velY < this.groundThresholdLow && this.ignoreWallsTimer <= 0) {
                this.velY = this.groundThresholdLow;
                this.accelY = 0;
            }
            if (this.jumpCooldown <= 0) {
                // Zones 2-4 brake harder, at -16, while boosting. Other zones use -4.
                if (this.currentZone >= 2 && this.currentZone <= 4) {
                    this.accelX = -16;
                }
                else {
                    this.accelX = -4;
                }
            }
            if (this.velX < 0) {
                this.velX = 0;
                return;
            }
        }
        else {
            // Glide branch. velX never goes negative, and upward speed is capped by fallLimit.
            if (this.velX < 0) {
                this.velX = 0;
            }
            if (this.velY < this.fallLimit && this.ignoreWallsTimer <= 0) {
                this.velY = this.fallLimit;
                this.accelY = 0;
            }
            // Gravity depends on zone: 4 in zone 0 and zones 6-8, 16 elsewhere, and none while
            // ignoreWallsTimer runs.
            if (this.ignoreWallsTimer > 0) {
                this.accelY = 0;
            }
            else if (this.currentZone >= 6 && this.currentZone <= 8) {
                this.accelY = 4;
            }
            else if (this.currentZone == 0) {
                this.accelY = 4;
            }
            else {
                this.accelY = 16;
            }
            // At or below cruise, gliding accelerates forward by 64 per frame.
            if (this.velX <= this.groundThresholdHigh) {
                this.accelX = 64;
            }
        }
    }
    
    private void updateScroll() {
        // Within 128 px of the map's right edge, the hero jumps back to x 69632 (272 px). The
        // camera moves by the same amount, so the on-screen offset is kept and the view does not
        // jump.
        if (this.posX >> 8 >= MapRenderer.map.pixelWidth - 128) {
            final int offsetX = (this.posX >> 8) - Camera.cameraX;
            final int offsetY = (this.posY >> 8) - Camera.cameraY;
            this.posX = 69632;
            Camera.cameraX = (this.posX >> 8) - offsetX;
            Camera.cameraY = (this.posY >> 8) - offsetY;
            // The new segment starts at the wrapped position, and the finished segment's distance
            // is banked before runDistance restarts.
            this.startX = this.posX >> 8;
            Hero.carriedDistance += Hero.runDistance;
            Hero.runDistance = 0;
        }
    }
    
    private void updateZone() {
        this.previousZone = this.currentZone;
        // Rising (negative velY) uses the speed-x rows of zoneTable. Level or falling motion uses
        // the speed-y rows.
        if (this.velY < 0) {
            this.currentZone = this.findZone(0);
        }
        else {
            this.currentZone = this.findZone(1);
        }
        // The animation restarts only on a zone change, and never for -1.
        if (this.currentZone != this.previousZone) {
            if (this.currentZone >= 0) {
                this.playZoneAnimation(this.currentZone);
            }
            this.previousZone = this.currentZone;
        }
    }
    
    private void updateSlide() {
        // Same half-step friction as in the air. Below 256 (velX >> 8 is 0), the slide stops: velX
        // 200 becomes 0.
        this.velX = (this.velX + (this.velX + this.accelX)) / 2;
        if (this.velX >> 8 <= 0) {
            this.velX = 0;
        }
        // When the slide animation raises flag 4, motion stops and the goal state begins.
        if (this.animation.hasFlag(4)) {
            this.velX = 0;
            this.accelX = 0;
            this.setAction(6, -1, true);
        }
    }
    
    private void updateGoal() {
        if (this.animation.hasFlag(4)) {
            this.velX = 0;
            this.accelX = 0;
            this.velY = 0;
            // Recomputed here so the check uses the final position rather than the previous
            // frame's tally.
            Hero.runDistance = (this.posX >> 8) - this.startX;
            Hero.totalDistance = Hero.runDistance + Hero.carriedDistance;
            // The next level unlocks only if the total reaches this level's goal and a next level
            // index exists.
            if (Hero.totalDistance >= GameCanvas.levelGoalScores[GameCanvas.currentLevel] && GameCanvas.currentLevel + 1 < GameCanvas.levelNames.length) {
                GameCanvas.levelUnlocks[GameCanvas.currentLevel + 1] = 1;
            }
            GameCanvas.switchScreen(20);
            GameMenu.navigateTo(3);
        }
    }
    
    /**
     * Rising: the first row 0-4 whose minimum speedX is met. Row 0 is promoted to zone 1 when
     * rising faster than 1 px/frame, so speedX 5 with speedY -2 gives 1, and speedX 3 gives 1
     * directly. A negative speedX returns -1. Falling: the first row 5-8 whose column 1 (1, 2, 3,
     * 5) is not exceeded, else -1.
     */
    private int findZone(final int direction) {
        int zone = -1;
        final int speedX = this.velX >> 8;
        final int speedY = this.velY >> 8;
        if (direction == 0) {
            for (int i = 0; i < 5; ++i) {
                if (speedX >= Hero.zoneTable[i][0]) {
                    zone = i;
                    if (i == 0 && speedY < -1) {
                        zone = 1;
                        break;
                    }
                    break;
                }
            }
        }
        else if (direction == 1) {
            for (int j = 5; j < Hero.zoneTable.length; ++j) {
                if (speedY <= Hero.zoneTable[j][1]) {
                    return j;
                }
            }
        }
        return zone;
    }
    
    /**
     * Zone n plays animation 11 + n.
     */
    private void playZoneAnimation(final int zone) {
        switch (zone) {
            case 0: {
                this.setAnimation(11);
                break;
            }
            case 1: {
                this.setAnimation(12);
                break;
            }
            case 2: {
                this.setAnimation(13);
                break;
            }
            case 3: {
                this.setAnimation(14);
                break;
            }
            case 4: {
                this.setAnimation(15);
                break;
            }
            case 5: {
                this.setAnimation(16);
                break;
            }
            case 6: {
                this.setAnimation(17);
                break;
            }
            case 7: {
                this.setAnimation(18);
                break;
            }
            case 8: {
                this.setAnimation(19);
                break;
            }
        }
    }
    
    /**
     * Each frame of the window, the first pending bit whose key is pressed ends the window. Other
     * pending bits are cleared if their key is not pressed, or if their row has no column above
     * the current difficulty. With pending 0b101, difficulty 2 and the key pressed, bit 2 is
     * cleared, leaving 0b001.
     */
    public final void tickComboMask() {
        if (this.comboTimer <= 0) {
            return;
        }
        --this.comboTimer;
        for (int i = 0; i < Hero.keyMaskCount; ++i) {
            if ((Hero.pendingKeyMask & 1 << i) != 0x0 && KeyInput.isKeyPressed(Hero.keyMaskTable[i][Hero.difficulty])) {
                for (int j = 0; j < Hero.keyMaskCount; ++j) {
                    if (i != j && (Hero.pendingKeyMask & 1 << j) != 0x0) {
                        if (!KeyInput.isKeyPressed(Hero.keyMaskTable[j][Hero.difficulty])) {
                            Hero.pendingKeyMask &= ~(1 << j);
                        }
                        else if (Hero.difficulty >= Hero.keyMaskTable[j].length - 1) {
                            Hero.pendingKeyMask &= ~(1 << j);
                        }
                    }
                }
                this.comboTimer = -1;
                break;
            }
        }
    }
    
    /**
     * Frame command codes toggle screen effects. Unlisted codes do nothing.
     */
    private void handleCommand(final int command) {
        switch (command) {
            case 8: {
                EffectManager.startShake(2, 100);
                break;
            }
            case 9: {
                EffectManager.setSuspended(!EffectManager.suspended);
                break;
            }
            case 12: {
                EffectManager.blinkB = !EffectManager.blinkB;
                break;
            }
            case 13: {
                EffectManager.blinkD = !EffectManager.blinkD;
                break;
            }
            case 14: {
                EffectManager.blinkC = !EffectManager.blinkC;
                break;
            }
            case 15: {
                EffectManager.resetBlink();
                break;
            }
        }
    }
    
    @Override
    public final void onTick() {
        // Walks the linked list of active actor slots from activeHead until the index -1.
        for (int i = GameCanvas.activeHead; i != -1; i = GameCanvas.actorNextIndex[i]) {
            final Actor actor = GameCanvas.actorSlots[i];
            if (actor.hasTableFlag(32)) {
                // pendingVx is added before each check and taken back out only after
                // handleCollision reports contact and checkStandingContact has run.
                if (this.pendingVx != 0) {
                    this.velX += this.pendingVx;
                }
                if (actor != this && this.handleCollision(actor)) {
                    this.checkStandingContact();
                    if (this.pendingVx != 0) {
                        this.velX -= this.pendingVx;
                    }
                }
            }
        }
    }
    
    /**
     * For behaviour 213, contact needs bit 0x2 from computeBlockFlags with mode 2. For 103 and
     * 110, it needs a bit of 0xC with mode 15. If the hero already stands on this actor, the boxes
     * are compared and the hero is released with false once they stop overlapping. Every other
     * path, including other behaviour types, returns true.
     */
    public final boolean handleCollision(final Actor actor) {
        switch (ActorTable.behaviorTypes[actor.classId]) {
            case 213: {
                if (this.standingOn != actor || this.standingOn == null) {
                    final int computeBlockFlags = this.computeBlockFlags(actor, 2);
                    if ((computeBlockFlags & 0x2) != 0x0) {
                        this.blockMask = computeBlockFlags;
                        this.standingOn = actor;
                        return true;
                    }
                    break;
                }
                else {
                    this.standingOn.readBox(1, Actor.boxA);
                    this.readBox(1, Actor.boxB);
                    if (this.standingOn != actor || Collision.rectsOverlap(Actor.boxA, Actor.boxB)) {
                        break;
                    }
                    this.blockMask = 0;
                    this.standingOn = null;
                    return false;
                }
            }
            case 103:
            case 110: {
                if (this.standingOn != actor || this.standingOn == null) {
                    final int computeBlockFlags = this.computeBlockFlags(actor, 15);
                    if ((computeBlockFlags & 0xC) != 0x0) {
                        this.blockMask = computeBlockFlags;
                        this.standingOn = actor;
                        return true;
                    }
                    break;
                }
                else {
                    this.standingOn.readBox(1, Actor.boxA);
                    this.readBox(1, Actor.boxB);
                    if (this.standingOn != actor || Collision.rectsOverlap(Actor.boxA, Actor.boxB)) {
                        break;
                    }
                    this.blockMask = 0;
                    this.standingOn = null;
                    return false;
                }
            }
        }
        return true;
    }
    
    private boolean isBlocked() {
        return false;
    }
    
    @Override
    public final boolean update() {
        // Both flags are reset at the start of every hero update.
        Hero.restartFlag = false;
        MapRenderer.drawLayers = true;
        if (this.isBlocked()) {
            return true;
        }
        if (super.update()) {
            // Auto movement forces the air state and animation 40 whenever the hero is not already
            // airborne.
            if (this.autoMoving && this.actionState != 4) {
                this.setAction(4, -1, true);
                this.setAnimation(40);
            }
            this.updatePlayer();
            // On screens 2 and 23, motion is skipped and false is returned after the player logic
            // has run.
            if (GameCanvas.screenId == 2 || GameCanvas.screenId == 23) {
                return false;
            }
            this.applyMotion();
            // While the camera is clamped, the hero is kept inside its view rectangle.
            if (Camera.clamped) {
                this.clampToBox(Camera.viewRect);
            }
            return true;
        }
        return true;
    }
    
    @Override
    public final void draw(final Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        this.drawFloatingTexts(graphics, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY);
        this.drawPublicAnim(graphics);
        // The tint alternates each draw call between 16754688 and -1, replacing the constructor's
        // value at the first draw.
        if (this.tintColor == 16754688) {
            this.tintColor = -1;
        }
        else {
            this.tintColor = 16754688;
        }
        // While stunTimer is odd, the sprite and its overlays are skipped, which makes the hero
        // flicker.
        if (this.stunTimer <= 0 || this.stunTimer % 2 == 0) {
            this.animation.setPosition(this.posX >> 8, this.posY >> 8);
            this.animation.draw(graphics, this.tileMap);
            this.paintEffect(graphics);
            this.paintIntro(graphics);
        }
    }
    
    /**
     * Plays animation 44 once, pinned relative to the camera at (+64, +100). At flag 4, both
     * selected and Settings.showIntro are turned off, so it will not replay.
     */
    public final void paintIntro(final Graphics graphics) {
        if (this.selected) {
            if (this.auxAnimation == null || this.auxAnimation.data == null) {
                this.auxAnimation = new AnimPlayer(ActorTable.animations[44], 0, 0, 3);
            }
            this.readBox(1, Actor.boxA);
            this.auxAnimation.setPosition(Camera.cameraX + 64, Camera.cameraY + 80 + 20);
            this.auxAnimation.mode = 1;
            this.auxAnimation.draw(graphics, null);
            this.auxAnimation.advance();
            if (this.auxAnimation.hasFlag(4)) {
                this.auxAnimation.clearFlag(4);
                Settings.showIntro = (this.selected = false);
            }
        }
    }
    
    /**
     * Plays animation 19 once at the first two values of box 2, then clears showEffect.
     */
    public final void paintEffect(final Graphics graphics) {
        if (this.showEffect) {
            if (this.effectSprite == null || this.effectSprite.data == null) {
                this.effectSprite = new AnimPlayer(ActorTable.animations[19], 0, 0, 14);
            }
            this.readBox(2, Actor.boxA);
            this.effectSprite.setPosition(Actor.boxA[0], Actor.boxA[1]);
            this.effectSprite.mode = 1;
            this.effectSprite.draw(graphics, null);
            this.effectSprite.advance();
            if (this.effectSprite.hasFlag(4)) {
                this.effectSprite.clearFlag(4);
                this.showEffect = false;
            }
        }
    }
    
    /**
     * Builds two separate players for the current animation at the hero's pixel position.
     * rotateSprites needs these first, and reset calls this.
     */
    public final void createSprites() {
        Hero.ghostSprites[0] = new AnimPlayer(ActorTable.animations[this.animationId], this.posX >> 8, this.posY >> 8);
        Hero.ghostSprites[1] = new AnimPlayer(ActorTable.animations[this.animationId], this.posX >> 8, this.posY >> 8);
    }
    
    /**
     * Reuses the older slot-0 player as a snapshot of the current action, frame, position and
     * mode, then stores it in slot 1. Slot 1's previous content moves to slot 0, so nothing is
     * allocated.
     */
    public final void rotateSprites() {
        this.tempSprite = Hero.ghostSprites[0];
        Hero.ghostSprites[0] = Hero.ghostSprites[1];
        this.tempSprite.setAction(this.actionIndex);
        this.tempSprite.frameIndex = this.animation.frameIndex;
        this.tempSprite.setPosition(this.posX >> 8, this.posY >> 8);
        this.tempSprite.mode = this.animation.mode;
        Hero.ghostSprites[1] = this.tempSprite;
    }
    
    public final void leaveScript() {
        this.sequenceIndex = -1;
        this.keyframe = 0;
    }
    
    public final void resetRun() {
        this.startX = this.posX >> 8;
        // One chained assignment zeroes all five static counters.
        Hero.bonusTotal = (Hero.bonusCount = (Hero.carriedDistance = (Hero.runDistance = (Hero.totalDistance = 0))));
        this.skipPhysics = false;
        this.ignoreWallsTimer = 0;
        this.hurtTimer = 0;
        this.jumpCooldown = 0;
    }
    
    /**
     * Counts each positive timer down by one per frame, stopping at zero.
     */
    public final void tickTimers() {
        if (this.ignoreWallsTimer > 0) {
            --this.ignoreWallsTimer;
            if (this.ignoreWallsTimer < 0) {
                this.ignoreWallsTimer = 0;
            }
        }
        if (this.jumpCooldown > 0) {
            --this.jumpCooldown;
            if (this.jumpCooldown < 0) {
                this.jumpCooldown = 0;
            }
        }
        if (this.hurtTimer > 0) {
            --this.hurtTimer;
            if (this.hurtTimer < 0) {
                this.hurtTimer = 0;
            }
        }
    }
}
