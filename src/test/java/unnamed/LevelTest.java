package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level loads and is drawn. */
public class LevelTest extends GameTest {
    /**
     * Each actor record is 28 shorts, so actor id starts at id * 28.
     */
    private static final int RECORD = 28;

    // the title, then level 0 as Play starts it once its check has passed
    private void startLevel0() throws Exception {
        startGame();
        GameCanvas.paused = false;
        framesUntilScreen(2, 100);
        GameCanvas.loadMode = 0;
        GameCanvas.loadLevelAt(0);
    }

    private void inLevel0() throws Exception {
        startLevel0();
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        frame();
    }

    // the ids of the table's actors of a class, in table order
    static int[] actorsOfClass(int classId) {
        // Field 0 of a record is its class.
        return java.util.stream.IntStream.range(0, ActorTable.actorCount).filter(id -> value(id, 0) == classId).toArray();
    }

    // the gold that is always active (table flag 4)
    static int keptGold() {
        // Throws if the level has no such gold.
        return java.util.Arrays.stream(actorsOfClass(2)).filter(id -> (value(id, 2) & 4) != 0).findFirst().getAsInt();
    }

    static short value(int id, int field) {
        return ActorTable.actorData[ActorTable.actorOffsets[id] + field];
    }

    static Actor active(int id) {
        // A negative slot means the actor is not active.
        short slot = GameCanvas.actorSlotOf[id];
        return slot < 0 ? null : GameCanvas.actorSlots[slot];
    }

    // the job: the loading screen counts up while the thread loads, then the level screen shows map, hero and objects
    @Test
    public void loadingScreenThenLevelWithMapHeroAndObjectsDrawn() throws Exception {
        startLevel0();
        assertEquals(3, GameCanvas.screenId);
        assertEquals("Level Goal:3000", GameCanvas.helpLines[GameCanvas.helpLines.length - 1]);
        frame();
        int progress = GameCanvas.loadProgress;
        frames(10);
        assertEquals(3, GameCanvas.screenId);
        // The loading count goes up exactly one a frame.
        assertEquals(progress + 10, GameCanvas.loadProgress);
        assertTrue("Game Hint drawn", rowsHave(10180602, 8, 20));
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        // what the load thread loaded
        assertEquals(100, MapRenderer.map.mapWidth);
        assertEquals(5, actorsOfClass(1).length);
        for (int anim : Animation.getUsedIndices(0)) {
            assertNotNull("animation " + anim, ActorTable.animations[anim].segData);
        }
        Hero hero = GameCanvas.hero;
        assertEquals(40, hero.posX >> 8);
        // One pixel above the ground line at 480.
        assertEquals(479, hero.posY >> 8);
        assertSame(ActorTable.animations[0], hero.animation.data);
        assertTrue("the level name slides in", GameCanvas.fadeActive);
        frame();
        // the map at the camera's place: sky above row 30, ground below
        int groundY = 480 - Camera.cameraY;
        int sky = pixel(64, groundY - 3);
        int ground = pixel(64, groundY + 3);
        assertNotEquals(sky, ground);
        // Still ground 12 px down, so the row below the line is solid.
        assertEquals(ground, pixel(64, groundY + 12));
        // the hero drawn at its place
        int heroX = (hero.posX >> 8) - Camera.cameraX, heroY = (hero.posY >> 8) - Camera.cameraY;
        assertNotEquals(sky, pixel(heroX, heroY - 8));
        // the HUD: energy bar full, then a quarter
        assertEquals(0xff0000, pixel(90, 5));
        hero.attributes[0] = 50;
        frame();
        // At 50 the bar ends before x 90 but still covers x 20.
        assertEquals(0xff0000, pixel(20, 5));
        assertNotEquals(0xff0000, pixel(90, 5));
        // the always-active gold is active, the poles out of view are not
        assertNotNull(active(keptGold()));
        for (int pole : actorsOfClass(1)) assertNull(active(pole));
        frames(60);
        assertFalse("the level name has gone", GameCanvas.fadeActive);
    }

    private boolean rowsHave(int colour, int top, int bottom) {
        for (int y = top; y <= bottom; y++) {
            for (int x = 0; x < 128; x++) {
                if (pixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    @Test
    public void tileLookupsAndActorRecords() throws Exception {
        inLevel0();
        LevelMap map = MapRenderer.map;
        assertEquals(0, map.tileAt(5, 29));
        assertEquals(10, map.tileAt(99, 31));
        int[][] outside = {{-1, 30}, {100, 30}, {5, 32}, {5, -1}};
        for (int[] at : outside) {
            // A lookup inside first, so a lastTileByte of 0 after the outside lookup comes from
            // that lookup.
            map.tileAt(5, 30);
            assertEquals("outside at " + at[0] + "," + at[1], 0, map.tileAt(at[0], at[1]));
            assertEquals(0, LevelMap.lastTileByte);
        }
        // the records: offsets by record length, class, flags, place, activation box and own values
        for (int id = 0; id < ActorTable.actorCount; id++) assertEquals(id * RECORD, ActorTable.actorOffsets[id]);
        int[] poles = actorsOfClass(1);
        int[] poleX = {420, 700, 900, 1150, 1300};
        assertEquals(302, ActorTable.behaviorTypes[1]);
        for (int i = 0; i < poles.length; i++) {
            assertEquals(poleX[i], value(poles[i], 8));
            // The activation box starts 64 px left of the pole.
            assertEquals(poleX[i] - 64, value(poles[i], 10));
            assertEquals(40, value(poles[i], 18));
        }
        assertEquals(6, actorsOfClass(2).length);
        assertEquals(8, ActorTable.behaviorTypes[2]);
        // 0x1c includes flag 4, the always-active one.
        assertEquals(0x1c, value(keptGold(), 2));
        assertEquals(200, value(keptGold(), 8));
    }

    // an action of three steps (ticks 2, 1, 3) and a one-step loop; box sets differ left and right
    private static Animation testAnimation() {
        Animation a = new Animation();
        a.maskOffsets = new short[] {0, 3, 4};
        a.maskTypes = new byte[] {0, 1};
        a.intValues = new int[] {0x02fe0180, 0};
        a.segData = new short[] {0, 2, 0, 0, 1, 1, 1, 1, 0, 3, 0, 0, 1, 1, 1, 0};
        a.polyData = new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 0, 0, 0};
        a.boxes = new short[] {-2, -10, 6, 0, 1, -5, 9, -3, 4, 7, -4, -8, 2, 0, 0, 0, 0, 0, 0, 0};
        a.pointOffsets = new short[] {0, 1, 1};
        a.vertexData = new byte[] {0, 0, 2, -4, 0};
        a.entryCount = 1;
        a.entryIds = new short[] {0};
        a.entryOrder = new short[] {0};
        return a;
    }

    @Test
    public void animPlayerStepsLoopsAndPlaysOut() {
        AnimPlayer player = new AnimPlayer(testAnimation(), 0, 0, 0);
        // Frame after each advance; with ticks 2, 1, 3 the action plays out on the sixth advance.
        int[] frameAfterTick = {0, 1, 2, 2, 2};
        for (int i = 0; i < frameAfterTick.length; i++) {
            player.advance();
            assertEquals("tick " + i, frameAfterTick[i], player.frameIndex);
        }
        assertFalse(player.hasFlag(4));
        player.advance();
        assertTrue("played out", player.hasFlag(4));
        // A played-out action stays on its last step.
        player.advance();
        assertEquals(2, player.frameIndex);
        // a looping action starts again; played once (mode 1) it plays out
        player.setAction(1);
        player.advance();
        assertEquals(0, player.frameIndex);
        // Mode 1 plays an action once.
        player.mode = 1;
        player.advance();
        assertTrue(player.hasFlag(4));
        // speed overrides the step's ticks
        player.mode = 0;
        player.setAction(0);
        // Speed 1 moves one step an advance whatever the step's ticks.
        player.speed = 1;
        player.advance();
        assertEquals(1, player.frameIndex);
        // per-step values and the keyframe's signed bytes
        assertTrue(player.hasFrameFlag(0, 1));
        assertFalse(player.hasFrameFlag(0, 2));
        assertEquals(5, player.frameInfoA(0, 1));
        assertEquals(12, player.frameInfoD(0, 2));
        assertArrayEquals(new byte[] {2, -2, 1, -128}, player.readKeyframe());
    }

    @Test
    public void animPlayerMirrorsBoxesAndPieces() throws Exception {
        startGame();
        AnimPlayer player = new AnimPlayer(testAnimation(), 0, 0, 0);
        player.setCounter(0, 1, 0);
        // Right-facing boxes are copied as they are.
        assertArrayEquals(new short[] {-4, -8, 2, 0, 0, 0, 0, 0, 0, 0}, player.boxEdges);
        player.facing = -1;
        player.setCounter(0, 0, 0);
        // Facing left, x edges swap and negate: {-2, -10, 6, 0} becomes {-6, -10, 2, 0}.
        assertArrayEquals(new short[] {-6, -10, 2, 0, -9, -5, -1, -3, -4, -7}, player.boxEdges);
        // a piece 4 wide drawn 2 px right of the player, on the left when it faces left
        Frame sheet = new Frame();
        sheet.parts = new short[] {0, 0, 4, 4};
        sheet.image = Image.createImage(4, 4);
        javax.microedition.lcdui.Graphics sheetGraphics = sheet.image.getGraphics();
        sheetGraphics.setColor(0xff0000);
        sheetGraphics.fillRect(0, 0, 4, 4);
        Frame[] table = Animation.frameTable;
        Animation.setFrameTable(new Frame[] {sheet});
        // The frame table is static, so it is put back even when an assertion fails.
        try {
            for (int facing = 1; facing >= -1; facing -= 2) {
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                player.facing = facing;
                player.setPosition(40, 40);
                player.draw(g);
                // Right: 40 + 2 = 42; left: 40 - 2 - 4 = 34.
                int left = facing > 0 ? 42 : 34;
                assertEquals("facing " + facing, 0xff0000, pixel(left, 37));
                assertEquals(0xff0000, pixel(left + 3, 37));
                assertEquals(0, pixel(left + 4, 37));
                assertEquals(0, pixel(left - 1, 37));
            }
        } finally {
            Animation.setFrameTable(table);
        }
    }

    // objects come into view as the camera reaches their activation box and go when it leaves; layers order drawing
    @Test
    public void objectsActivateAndDeactivateWithTheCamera() throws Exception {
        inLevel0();
        Hero hero = GameCanvas.hero;
        int pole = actorsOfClass(1)[0];
        hero.posX = 380 << 8;
        // The camera must reach the pole's activation box.
        for (int i = 0; i < 100 && Camera.cameraX < 340; i++) frame();
        Actor chaser = active(pole);
        assertTrue("pole active in view", chaser instanceof Chaser);
        assertEquals(420, chaser.posX >> 8);
        assertNull("gold behind the view", active(actorsOfClass(2)[0]));
        // the pole drawn at its table place
        int sky = pixel(20, 100);
        // 24 px above the pole's foot.
        assertNotEquals(sky, pixel(420 - Camera.cameraX, 479 - Camera.cameraY - 24));
        // the hero (layer 10) over the pole (layer 5), under it when the layers swap
        hero.posX = 420 << 8;
        GameCanvas.drawWorld(g);
        int heroColour = pixel(420 - Camera.cameraX, 479 - Camera.cameraY - 8);
        int poleColour = pixel(420 - Camera.cameraX, 479 - Camera.cameraY - 40);
        assertNotEquals(heroColour, poleColour);
        // motionIndex 0 sets the hero's layer below the pole's; 10 puts it back.
        hero.motionIndex = 0;
        GameCanvas.drawWorld(g);
        assertEquals(poleColour, pixel(420 - Camera.cameraX, 479 - Camera.cameraY - 8));
        hero.motionIndex = 10;
        hero.posX = 40 << 8;
        // Back at the start, so the pole's box leaves the view.
        for (int i = 0; i < 100 && Camera.cameraX > 40; i++) frame();
        assertNull("pole gone with the view", active(pole));
        assertNotNull("always-active gold stays", active(keptGold()));
    }

    // leaving level 0 frees its animations and images; level 1 loads after it and is drawn
    @Test
    public void secondLevelLoadsAfterTheFirst() throws Exception {
        inLevel0();
        Animation oldHero = ActorTable.animations[0];
        Frame oldFrame = oldHero.getFrame(oldHero.entryIds[0]);
        assertNotNull(oldFrame.image);
        GameCanvas.loadMode = 0;
        GameCanvas.loadLevelAt(1);
        // The level being left is recorded before the new one loads.
        assertEquals(0, GameCanvas.previousLevel);
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        assertEquals(1, GameCanvas.currentLevel);
        assertNull("old animation released", oldHero.segData);
        assertNull("old image released", oldFrame.image);
        assertTrue(oldHero != ActorTable.animations[0]);
        assertSame(ActorTable.animations[0], GameCanvas.hero.animation.data);
        assertNotNull(ActorTable.actorData);
        frames(2);
        Hero hero = GameCanvas.hero;
        int sky = pixel(64, 480 - Camera.cameraY - 3);
        assertNotEquals(sky, pixel((hero.posX >> 8) - Camera.cameraX, (hero.posY >> 8) - Camera.cameraY - 8));
        // leaving for the title frees all
        GameCanvas.releaseLevel(true);
        assertNull(ActorTable.actorData);
        for (Animation a : ActorTable.animations) assertNull(a);
        for (Frame f : ActorTable.frameImages) assertNull(f);
    }

    // a resource stream that hands out one byte a read
    private static InputStream trickle(InputStream in) {
        return new FilterInputStream(in) {
            // One byte a read, so any reader that takes a short read as the end reads less.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    // an animation reads the same from a stream of short reads as from a whole one
    @Test
    public void animationReadsWholeFromAStreamOfShortReads() throws Exception {
        Animation[] read = new Animation[2];
        for (int i = 0; i < 2; i++) {
            InputStream in = Animation.class.getResourceAsStream("/bin/animation.bin");
            DataInputStream dis = new DataInputStream(i == 0 ? in : trickle(in));
            // Skips the file's header: a count, a short and 4 * (count + 1) bytes, to reach the
            // first animation.
            int count = dis.readShort();
            dis.readShort();
            dis.skipBytes(4 * (count + 1));
            read[i] = new Animation();
            read[i].readFrom(dis);
        }
        assertArrayEquals(read[0].pointData, read[1].pointData);
        assertArrayEquals(read[0].maskData, read[1].maskData);
        assertArrayEquals(read[0].segData, read[1].segData);
        assertArrayEquals(read[0].vertexData, read[1].vertexData);
    }

    private int[] shot() {
        int[] rgb = new int[128 * 160];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    // drawn from its layers the map takes floor frames past 127; zoomed far down, the view is copied
    // from the buffer's wrapped rows
    @Test
    public void mapPaintTakesFarFloorFramesAndWrapsZoomedRows() throws Exception {
        inLevel0();
        LevelMap map = MapRenderer.map;
        // Off so the map is drawn from its layers.
        MapRenderer.wrapEnabled = false;
        try {
            GameCanvas.tileMap.paint(g, Camera.cameraX, Camera.cameraY);
            int[] near = shot();
            byte[] frames = map.layer0Frames.clone(), sheets = map.layer0Sheets;
            // Adding 128 to a frame like 5 stores -123, which reads 133 unsigned; the sheets table
            // gains 256 entries at the front, and the picture must come out the same.
            for (int t = 0; t < frames.length; t += 2) frames[t] += 128;
            map.layer0Frames = frames;
            map.layer0Sheets = new byte[256 + sheets.length];
            System.arraycopy(sheets, 0, map.layer0Sheets, 256, sheets.length);
            GameCanvas.tileMap.paint(g, Camera.cameraX, Camera.cameraY);
            assertArrayEquals(near, shot());
        } finally {
            MapRenderer.wrapEnabled = true;
        }
        MapRenderer.zoomed = true;
        MapRenderer.zoomHeight = 480;
        try {
            fill(0x123456);
            // 250 scales to row 227 of 320, past the buffer's 192
            GameCanvas.tileMap.paint(g, 0, 250);
            assertNotEquals(0x123456, pixel(64, 20));
        } finally {
            MapRenderer.zoomed = false;
        }
    }

    // rain draws, a second flash flashes as the first, a fade shades the view by degrees, and a window
    // opens in a slot that a window of another style left
    @Test
    public void screenEffectsRepeatAndBlend() throws Exception {
        startGame();
        EffectManager.clearSlots();
        fill(0);
        // Rain in slot 1; the second draw lets it show.
        EffectManager.setSlot(1, 6);
        EffectManager.drawEffects(g);
        EffectManager.drawEffects(g);
        assertTrue("rain drawn", shotHas(0xa7a7a7));
        EffectManager.clearSlots();
        for (int flash = 0; flash < 2; flash++) {
            EffectManager.startFlash((byte) 1);
            int drawn = 0;
            for (int i = 0; i < 20 && EffectManager.getSlots()[2] > 0; i++) {
                fill(0xffffff);
                EffectManager.drawEffects(g);
                // Black at (0, 80) counts a flash frame; each flash runs 10.
                if (pixel(0, 80) == 0) drawn++;
            }
            assertEquals("flash " + flash, 10, drawn);
        }
        EffectManager.startFade((byte) 1, 0, 1000);
        int last = 0xff;
        for (int i = 0; i < 3; i++) {
            fill(0xffffff);
            EffectManager.drawEffects(g);
            int grey = pixel(64, 80) & 0xff;
            // Each step is darker than the last but stays above 150.
            assertTrue("step " + i + ": " + grey, grey > 150 && grey < last);
            last = grey;
        }
        EffectManager.clearSlots();
        EffectManager.clearWindows();
        // windows[slot][0] is the window's state; windowUntil steps it there.
        int slot = EffectManager.addWindow(8, 60, 112, 40, 5, 0xffffff, 3);
        windowUntil(slot, 1);
        EffectManager.resumeWindow(slot);
        windowUntil(slot, 0);
        // After the style 5 window closed, one of style 6 gets the same slot.
        assertEquals(slot, EffectManager.addWindow(8, 60, 112, 40, 6, 0xffffff, 3));
        windowUntil(slot, 1);
    }

    private void fill(int colour) {
        g.setClip(0, 0, 128, 160);
        g.setColor(colour);
        g.fillRect(0, 0, 128, 160);
    }

    private boolean shotHas(int colour) {
        for (int rgb : shot()) {
            if ((rgb & 0xffffff) == colour) return true;
        }
        return false;
    }

    private void windowUntil(int slot, int state) {
        // At most 30 draws to reach the state.
        for (int i = 0; i < 30 && EffectManager.windows[slot][0] != state; i++) EffectManager.drawWindow(g, slot);
        assertEquals(state, EffectManager.windows[slot][0]);
    }
}
