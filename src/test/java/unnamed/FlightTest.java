package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The flight plays through to the end menu, with the in-game menus. */
public class FlightTest extends GameTest {
    /**
     * Set by pastTheNpc from GameCanvas.hero after each level load, since a load makes a new hero.
     */
    private Hero hero;

    private void inLevel(int level) throws Exception {
        startGame();
        GameCanvas.paused = false;
        GameMenu.menuSelection = 0;
        // Levels are static state shared by every test, so all but level 0 are locked again here;
        // the goal checks expect levelUnlocks[1] to start at 0.
        for (int i = 1; i < GameCanvas.levelUnlocks.length; i++) GameCanvas.levelUnlocks[i] = 0;
        // These private flags outlive a test, and one left true would keep a prompt or result open
        // over the new level.
        setStatic(GameMenu.class, "showingResult", false);
        setStatic(GameMenu.class, "showingPrompt", false);
        setStatic(GameMenu.class, "quitPromptOpen", false);
        setStatic(GameCanvas.class, "startPrompt", false);
        // Loads only from the title (screen 2), as Play does.
        framesUntilScreen(2, 100);
        GameCanvas.loadMode = 0;
        GameCanvas.loadLevelAt(level);
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        // One level frame before moving the hero, so the level screen has run its first step.
        frame();
        pastTheNpc();
    }

    // right of the NPC near the start, whose event would hold the flight
    private void pastTheNpc() {
        hero = GameCanvas.hero;
        // Positions are fixed point with 8 fraction bits: 150 << 8 is 150 px.
        hero.posX = 150 << 8;
        // Waits at most 100 frames for the camera to catch up.
        for (int i = 0; i < 100 && Camera.cameraX < 110; i++) frame();
    }

    // fire starts the run-up (0, 1, 2), fire again launches (3, 4)
    private void launch() {
        press(FIRE);
        // press spends two frames, so the state is read after the key is already released.
        assertEquals(1, hero.actionState);
        for (int i = 0; i < 100 && hero.actionState != 2; i++) frame();
        press(FIRE);
        assertEquals(3, hero.actionState);
        for (int i = 0; i < 100 && hero.actionState != 4; i++) frame();
        assertEquals(4, hero.actionState);
    }

    // a flight to the end menu, its distance raised to the goal on the way
    private void flyToEndMenu(int carried) throws Exception {
        launch();
        // Set after the launch, so the flight that follows counts it towards the goal.
        Hero.carriedDistance = carried;
        for (int i = 0; i < 1500 && GameCanvas.screenId == 4; i++) frame();
        assertEquals(20, GameCanvas.screenId);
        assertEquals(3, GameMenu.currentState);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static Actor active(int id) {
        return LevelTest.active(id);
    }

    // the job: run-up, launch, flap and glide with the camera following, land, slide, stop, end menu
    @Test
    public void flightFromRunUpToEndMenu() throws Exception {
        inLevel(0);
        int[] seen = new int[8];
        launch();
        frames(10);
        // attributes[0] is the energy the flaps spend.
        int cameraX = Camera.cameraX, energy = hero.attributes[0];
        // Held without release, so every one of the next 20 frames flaps.
        canvas.keyPressed(FIRE);
        frames(20);
        assertTrue("flapping climbs", hero.velY < 0);
        assertTrue("flapping spends energy", hero.attributes[0] < energy);
        canvas.keyReleased(FIRE);
        int velY = hero.velY;
        frames(30);
        // velY is in 1/256 px a frame, so 100 is just under 0.4 px a frame more downwards.
        assertTrue("gliding falls", hero.velY > velY + 100);
        assertTrue("the camera follows", Camera.cameraX > cameraX + 100);
        assertTrue("Current Score is the distance", Math.abs((hero.posX >> 8) - hero.startX - Hero.totalDistance) <= 8);
        for (int i = 0; i < 1500 && GameCanvas.screenId == 4; i++) {
            // Counts frames per action state; 8 counters cover states 0 to 7.
            seen[hero.actionState]++;
            frame();
        }
        assertTrue("slid", seen[5] > 0);
        assertTrue("stopped", seen[6] > 0);
        assertEquals(20, GameCanvas.screenId);
        assertEquals(3, GameMenu.currentState);
        // No distance was carried, so the goal was not reached and level 1 stays locked.
        assertEquals(0, GameCanvas.levelUnlocks[1]);
    }

    // at the map's end the run wraps to 272 px and the distance goes on
    @Test
    public void runWrapsAtTheMapEnd() throws Exception {
        inLevel(0);
        launch();
        // Near the map's end, so the wrap comes within the next few frames.
        hero.posX = 1460 << 8;
        frame();
        int before = Hero.totalDistance;
        assertEquals(0, Hero.carriedDistance);
        // carriedDistance turning non-zero marks the wrap.
        for (int i = 0; i < 10 && Hero.carriedDistance == 0; i++) frame();
        assertTrue(Hero.carriedDistance >= before);
        assertTrue((hero.posX >> 8) < 300);
        assertEquals(272, hero.startX);
        assertTrue(Hero.totalDistance >= before);
        // The total may rise by at most 24 across the wrap, so the carried distance takes over the
        // run rather than adding it again.
        assertTrue(Hero.totalDistance <= before + 2 * 12);
    }

    // a pole pushes the hero and gives energy, plays out and despawns; gold shows its text and goes
    @Test
    public void objectsActThroughTheirOwnCode() throws Exception {
        inLevel(0);
        launch();
        int pole = LevelTest.actorsOfClass(1)[0];
        // Keeps the placed position and zero speed until the pole acts; the loop waits for the
        // first push.
        hero.skipPhysics = true;
        hero.posX = 420 << 8;
        hero.posY = 440 << 8;
        hero.velX = hero.velY = hero.accelX = hero.accelY = 0;
        hero.attributes[0] = 100;
        // Zone 0 gets the full push, 768 per chaserPushByZone.
        hero.currentZone = 0;
        for (int i = 0; i < 100 && hero.velY == 0; i++) frame();
        assertTrue(active(pole) instanceof Chaser);
        assertTrue("pushed on", hero.velX > 0);
        assertTrue("pushed up", hero.velY < 0);
        // 100 plus the pole's own value 40 (field 18) gives 140.
        assertEquals(140, hero.attributes[0]);
        hero.velX = hero.velY = 0;
        for (int i = 0; i < 100 && active(pole) != null; i++) frame();
        assertNull("played out and gone", active(pole));
        // Flag bit 2 stays set in the table, so the pole is not made again.
        assertEquals(2, LevelTest.value(pole, 2) & 2);
        // gold
        int gold = LevelTest.actorsOfClass(2)[1];
        hero.posX = LevelTest.value(gold, 8) << 8;
        // 8 px below the gold's place, within its reach.
        hero.posY = (LevelTest.value(gold, 9) + 8) << 8;
        hero.velX = hero.velY = 0;
        for (int i = 0; i < 100 && (LevelTest.value(gold, 2) & 2) == 0; i++) frame();
        assertNull(active(gold));
        // messages holds String[] entries; the newest is last.
        assertEquals("Gold10", ((String[]) hero.messages.elementAt(hero.messages.size() - 1))[0]);
        frames(3);
        assertNull("collected gold stays gone", active(gold));
    }

    // flapping costs 2 a frame and needs energy
    @Test
    public void flapCostsEnergyAndNeedsIt() throws Exception {
        inLevel(0);
        launch();
        hero.posY = 300 << 8;
        hero.attributes[0] = 100;
        canvas.keyPressed(FIRE);
        frames(10);
        // 10 frames at 2 each: 100 - 20 = 80.
        assertEquals(80, hero.attributes[0]);
        hero.attributes[0] = 0;
        // Speed cleared so that a positive velY after ten frames can only come from falling.
        hero.velY = 0;
        frames(10);
        canvas.keyReleased(FIRE);
        assertEquals(0, hero.attributes[0]);
        assertTrue("no flap without energy", hero.velY > 0);
    }

    // the run-up frame picks the launch
    @Test
    public void launchTableByDistance() throws Exception {
        inLevel(0);
        // Rows are {distance, actionIndex, forwardSpeed, verticalSpeed}, with distances on both
        // sides of each step (12/13, 38/39, 63/64).
        int[][] table = {{0, 4, 80, 40}, {12, 5, 70, 50}, {13, 6, 65, 55}, {38, 7, 60, 60}, {39, 8, 50, 70}, {63, 9, 40, 80}, {64, 10, 20, 110}};
        for (int[] row : table) {
            hero.setLaunchByDistance(row[0], 0);
            assertEquals("distance " + row[0], row[1], hero.actionIndex);
            assertEquals(row[2], field(Hero.class, "forwardSpeed").getInt(hero));
            assertEquals(row[3], field(Hero.class, "verticalSpeed").getInt(hero));
        }
        // 65 matches no row, so the 10 from distance 64 is kept.
        hero.setLaunchByDistance(65, 0);
        assertEquals("beyond the table nothing changes", 10, hero.actionIndex);
        // Second argument 1 picks the flight actions 11 to 15 instead.
        int[][] flight = {{4, 11}, {6, 12}, {7, 13}, {9, 14}, {10, 15}};
        for (int[] row : flight) {
            hero.setLaunchByDistance(row[0], 1);
            assertEquals(row[1], hero.actionIndex);
        }
    }

    // the zone follows the hero's speed: climbing by forward speed, falling by sink speed; each plays its animation
    @Test
    public void zonesFollowSpeed() throws Exception {
        inLevel(0);
        launch();
        // velX, velY in px/frame (with a quarter more), the zone
        int[][] cases = {{4, -1, 0}, {4, -3, 1}, {2, -1, 2}, {1, -1, 3}, {0, -1, 4}, {4, 1, 5}, {4, 2, 6}, {4, 3, 7}, {4, 5, 8}};
        for (int[] c : cases) {
            hero.posX = 300 << 8;
            hero.posY = 300 << 8;
            // The added 64 is a quarter pixel: 4 px gives (4 << 8) + 64 = 1088.
            hero.velX = (c[0] << 8) + 64;
            hero.velY = (c[1] << 8) + 64;
            hero.accelX = hero.accelY = 0;
            // -1 is no zone, so each case's zone is set fresh by the frame.
            hero.currentZone = -1;
            hero.jumpCooldown = 0;
            frame();
            assertEquals("speed " + c[0] + "," + c[1], c[2], hero.currentZone);
            // Each zone 0 to 8 plays action 11 + zone.
            assertEquals(11 + c[2], hero.actionIndex);
        }
    }

    // a pole's push scales with the hero's zone; energy stays within its maximum
    @Test
    public void chaserPushByZone() throws Exception {
        inLevel(0);
        Chaser chaser = (Chaser) GameCanvas.getActor(LevelTest.actorsOfClass(1)[0]);
        // Rows are {zone, velX}: 768 is 3 px, 384 is 1.5 px a frame; the upward push is always -8
        // << 8 = -2048.
        int[][] cases = {{0, 768}, {3, 384}, {4, 0}};
        for (int[] c : cases) {
            hero.currentZone = c[0];
            hero.velX = hero.velY = 0;
            hero.attributes[0] = 100;
            chaser.applyMovement();
            assertEquals("zone " + c[0], c[1], hero.velX);
            assertEquals(-8 << 8, hero.velY);
            assertEquals(140, hero.attributes[0]);
        }
        // 190 + 40 = 230 is held at the maximum 200.
        hero.attributes[0] = 190;
        chaser.applyMovement();
        assertEquals(200, hero.attributes[0]);
    }

    // the next level opens when the distance reaches the goal, not a step before
    @Test
    public void goalUnlocksTheNextLevel() throws Exception {
        inLevel(0);
        launch();
        // Stopped (state 6), so the run no longer changes.
        for (int i = 0; i < 1500 && hero.actionState != 6; i++) frame();
        int run = (hero.posX >> 8) - hero.startX;
        // carried + run = 2999, one short of the goal of 3000.
        Hero.carriedDistance = 3000 - run - 1;
        for (int i = 0; i < 100 && GameCanvas.screenId == 4; i++) frame();
        assertEquals(20, GameCanvas.screenId);
        assertEquals(2999, Hero.totalDistance);
        assertEquals(0, GameCanvas.levelUnlocks[1]);
        // Back on the level screen with one more, so the next frame ends at exactly 3000.
        GameCanvas.switchScreen(4);
        Hero.carriedDistance++;
        frame();
        assertEquals(20, GameCanvas.screenId);
        assertEquals(1, GameCanvas.levelUnlocks[1]);
    }

    // Next Level: locked says so, unlocked loads the next level at its spawn
    @Test
    public void endMenuNextLevel() throws Exception {
        inLevel(0);
        flyToEndMenu(0);
        press(FIRE);
        // With level 1 locked, Next Level only shows a result, which fire closes.
        assertEquals(Boolean.TRUE, getStatic(GameMenu.class, "showingResult"));
        press(FIRE);
        assertEquals(Boolean.FALSE, getStatic(GameMenu.class, "showingResult"));
        GameCanvas.levelUnlocks[1] = 1;
        press(FIRE);
        assertEquals(3, GameCanvas.screenId);
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        assertEquals(1, GameCanvas.currentLevel);
        // Level 1 spawns at 2 * 16 + 8 = 40 px.
        assertEquals(2 * 16 + 8, GameCanvas.hero.posX >> 8);
        assertEquals(0, GameCanvas.hero.actionState);
    }

    // Try Again reloads the level at its spawn; Main menu asks, Back stays, OK goes to the title
    @Test
    public void endMenuTryAgainAndMainMenu() throws Exception {
        inLevel(0);
        flyToEndMenu(0);
        // DOWN moves to the second item, Try Again.
        press(DOWN);
        press(FIRE);
        assertEquals(3, GameCanvas.screenId);
        framesUntilScreen(4, 400);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(40, GameCanvas.hero.posX >> 8);
        // Energy starts again at its maximum of 200.
        assertEquals(200, GameCanvas.hero.attributes[0]);
        // The reloaded hero starts left of the NPC again.
        pastTheNpc();
        flyToEndMenu(0);
        press(DOWN);
        // Third item, Main menu.
        press(DOWN);
        press(FIRE);
        assertEquals(Boolean.TRUE, getStatic(GameMenu.class, "showingPrompt"));
        // Right soft key is Back on the prompt.
        press(SOFT_RIGHT);
        assertEquals(20, GameCanvas.screenId);
        assertEquals(Boolean.FALSE, getStatic(GameMenu.class, "showingPrompt"));
        // Fire opens the prompt again and the left soft key confirms it.
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.screenId);
    }

    // after the last level Next Level says all are won; level 12 ends without an index error
    @Test
    public void lastLevelsEnd() throws Exception {
        inLevel(12);
        // 20000 is past any goal, so the level is won.
        flyToEndMenu(20000);
        // The unlock table reaches index 13, one past level 12.
        assertEquals(1, GameCanvas.levelUnlocks[13]);
        // Past the last level, Next Level shows the all-won text.
        GameCanvas.currentLevel = 13;
        press(FIRE);
        assertEquals(Boolean.TRUE, getStatic(GameMenu.class, "showingResult"));
        // "You win all of the levels" is wider than "You lose!"
        assertTrue(redLeftOf(20));
        GameCanvas.currentLevel = 12;
        frame();
        // The narrower text leaves the first 20 columns without red.
        assertFalse(redLeftOf(20));
    }

    private boolean redLeftOf(int x) {
        // Rows 60 to 81 hold the result text.
        for (int y = 60; y < 82; y++) {
            for (int i = 0; i < x; i++) {
                if (pixel(i, y) == 0xff0000) return true;
            }
        }
        return false;
    }

    // left soft key: pause menu; Resume and Back fly on, Help shows pages and comes back, Menu asks and goes to the title
    @Test
    public void pauseMenu() throws Exception {
        inLevel(0);
        press(SOFT_LEFT);
        assertEquals(20, GameCanvas.screenId);
        assertEquals(0, GameMenu.currentState);
        press(FIRE);
        assertEquals(4, GameCanvas.screenId);
        // Opens the menu and leaves it again with Back.
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenId);
        press(SOFT_LEFT);
        // Second item, Help, shows its pages on screen 9.
        press(DOWN);
        press(FIRE);
        assertEquals(9, GameCanvas.screenId);
        press(SOFT_RIGHT);
        assertEquals(20, GameCanvas.screenId);
        assertEquals(0, GameMenu.currentState);
        // Help was left selected, so one DOWN reaches Menu.
        press(DOWN);
        press(FIRE);
        assertEquals(Boolean.TRUE, getStatic(GameMenu.class, "quitPromptOpen"));
        press(SOFT_RIGHT);
        assertEquals(20, GameCanvas.screenId);
        assertEquals(Boolean.FALSE, getStatic(GameMenu.class, "quitPromptOpen"));
        // The first fire opens the prompt again, the second confirms it.
        press(FIRE);
        press(FIRE);
        assertEquals(2, GameCanvas.screenId);
        // Going to the title frees the level's actor table.
        assertNull(ActorTable.actorData);
    }

    // right soft key holds the flight and shows Start; pressed again the flight goes on
    @Test
    public void pauseKeyHoldsTheFlight() throws Exception {
        inLevel(0);
        launch();
        press(SOFT_RIGHT);
        assertEquals(Boolean.TRUE, getStatic(GameCanvas.class, "startPrompt"));
        int x = hero.posX;
        frames(10);
        // The held flight does not move in ten frames.
        assertEquals(x, hero.posX);
        press(SOFT_RIGHT);
        frames(2);
        assertNotEquals(x, hero.posX);
    }

    // hidden by the phone the game pauses with its pause image; Back resumes
    @Test
    public void hiddenGamePauses() throws Exception {
        inLevel(0);
        launch();
        frame();
        // Read before hiding, to show the pause image covers it after.
        int sky = pixel(64, 100);
        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        int x = hero.posX;
        frames(3);
        assertEquals(x, hero.posX);
        assertNotEquals(sky, pixel(64, 100));
        assertNotNull(GameCanvas.pauseImage);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.paused);
        frames(2);
        assertNotEquals(x, hero.posX);
    }

    // a mover of mode 1 (a gold made one) keeps to its place when nothing stands on it, as mode 0 does
    @Test
    public void moverOfMode1KeepsItsPlace() throws Exception {
        inLevel(0);
        int mover = LevelTest.actorsOfClass(2)[2];
        // Written while the mover is still out of view, before the loop below brings it in.
        ActorTable.behaviorTypes[2] = 213;
        int at = ActorTable.actorOffsets[mover];
        ActorTable.actorData[at + 0x0f] = 1;
        ActorTable.actorData[at + 0x10] = 32;
        ActorTable.actorData[at + 0x11] = 1;
        hero.posX = LevelTest.value(mover, 8) << 8;
        for (int i = 0; i < 100 && active(mover) == null; i++) frame();
        assertTrue(active(mover) instanceof Creature);
        frames(10);
        // clamped to its place before each step of its speed (1)
        assertEquals(LevelTest.value(mover, 9) + 1, active(mover).posY >> 8);
    }

    // the slot screen shows its background and starts the level only on fire
    @Test
    public void slotSelectWaitsForFire() throws Exception {
        inLevel(0);
        flyToEndMenu(0);
        // Slot screen, opened straight from the end menu.
        GameMenu.navigateTo(10);
        frames(3);
        // Three frames without fire leave the level unloaded.
        assertEquals(20, GameCanvas.screenId);
        assertEquals(0x1e1e1e, pixel(64, 80));
        press(FIRE);
        assertEquals(3, GameCanvas.screenId);
        framesUntilScreen(4, 400);
        assertEquals(0, GameCanvas.currentLevel);
    }
}
