/*
 * Checks, with JUnit, the parts the title menu rests on: how KeyInput turns device, release and
 * keypad codes into bit masks, how its bounded event queue feeds the pressed and held masks, how
 * GameCanvas.nextValidIndex steps over empty menu entries, and how Collision.splitLines wraps
 * text. Each test starts a fresh game and clears the static key state first, so no test sees
 * presses left over from an earlier one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What the title menu rests on: key mapping and queue, menu index wrapping, text splitting. */
public class TitleCoreTest extends GameTest {
    @Before
    public void setUp() throws Exception {
        startGame();
        // Key state is static, so without this reset queued events from an earlier test would show
        // up here.
        KeyInput.resetKeys();
    }

    @Test
    public void deviceAndKeypadKeysMapToGameMasks() {
        int[] device = {UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT};
        int[] masks = {1, 2, 4, 8, 16384, 4096, 8192};
        int[] keypad = {'2', '8', '4', '6', '5'};
        for (int i = 0; i < device.length; i++) {
            assertEquals("device key " + device[i], masks[i], KeyInput.gameKeyToMask(device[i]));
            // A negated code, which is how a release arrives, must map to the same mask as the
            // press.
            assertEquals("released key " + device[i], masks[i], KeyInput.gameKeyToMask(-device[i]));
            if (i < keypad.length) assertEquals("keypad " + (char) keypad[i], masks[i], KeyInput.gameKeyToMask(keypad[i]));
        }
        // An unknown code gives mask 0 rather than a stray bit.
        assertEquals(0, KeyInput.gameKeyToMask(-99));
    }

    @Test
    public void keysPressOnceStayHeldAndTapsBetweenFramesAreNotLost() {
        canvas.keyPressed(RIGHT);
        KeyInput.updateKeys();
        assertTrue(KeyInput.isKeyPressed(8));
        // With no new event queued, the second update drops the key from pressed but keeps it in
        // held.
        KeyInput.updateKeys();
        assertFalse("pressed only on its first frame", KeyInput.isKeyPressed(8));
        assertTrue("held while the queue is empty", KeyInput.isKeyHeld(8));
        canvas.keyPressed(FIRE);
        KeyInput.updateKeys();
        assertEquals(16384, KeyInput.pressedKeys);
        assertEquals(16384 | 8, KeyInput.heldKeys);
        // These four events are all queued before the next frame; after three updates the left tap
        // is still reported as pressed, although it was released before any frame ran.
        canvas.keyReleased(FIRE);
        canvas.keyReleased(RIGHT);
        canvas.keyPressed(LEFT);
        canvas.keyReleased(LEFT);
        KeyInput.updateKeys();
        KeyInput.updateKeys();
        KeyInput.updateKeys();
        assertEquals("a tap between frames is seen", 4, KeyInput.pressedKeys);
        KeyInput.updateKeys();
        assertEquals(0, KeyInput.heldKeys | KeyInput.pressedKeys);
    }

    @Test
    public void fullQueueRefusesAndKeepsOrder() {
        // The ring takes five entries and refuses a sixth with false, keeping the first five in
        // order.
        for (int i = 1; i <= 5; i++) assertTrue(KeyInput.enqueueKey(i));
        assertFalse("sixth slot stays free", KeyInput.enqueueKey(6));
        for (int i = 1; i <= 5; i++) assertEquals(i, KeyInput.dequeueKey());
        // Setting keyState directly shows what an empty dequeue falls back to.
        KeyInput.keyState = 8;
        assertEquals("empty queue gives the held keys", 8, KeyInput.dequeueKey());
        // Three rounds of four push the ring's ends past the array end, so wraparound is
        // exercised.
        for (int round = 0; round < 3; round++) {
            for (int i = 1; i <= 4; i++) assertTrue("ring wraps", KeyInput.enqueueKey(i));
            for (int i = 1; i <= 4; i++) assertEquals(i, KeyInput.dequeueKey());
        }
    }

    /**
     * nextValidIndex reads its direction from pressedKeys, so the helper sets that field before
     * calling it.
     */
    private int next(int keys, String[] items, int index) {
        KeyInput.pressedKeys = keys;
        return GameCanvas.nextValidIndex(items, index);
    }

    @Test
    public void menuIndexWrapsAndSkipsEmptyEntries() {
        String[] items = GameCanvas.menuItems;
        // Right (8) and down (2) both step forward; from 1 they land on 4 because entries 2 and 3
        // are empty.
        assertEquals(4, next(8, items, 1));
        assertEquals(4, next(2, items, 1));
        assertEquals(0, next(8, items, 6));
        assertEquals(1, next(4, items, 4));
        assertEquals(1, next(1, items, 4));
        assertEquals(6, next(4, items, 0));
        // Fire (16384) is not a direction, so the index stays at 5.
        assertEquals(5, next(16384, items, 5));
        // A null last entry is skipped both ways: forward from 1 wraps to 0, and back from 0 wraps
        // to 1.
        String[] trailing = {"a", "b", null};
        assertEquals(0, next(8, trailing, 1));
        assertEquals(1, next(4, trailing, 0));
    }

    @Test
    public void splitLinesBreaksAtBarsAndWrapsAtSpaces() {
        javax.microedition.lcdui.Font font = Fonts.normal;
        // A bar forces a break, and two bars in a row give an empty line.
        assertArrayEquals(new String[] {"ab", "", "c"}, Collision.splitLines("ab||c", font, 108));
        // The width fits "one two " exactly, so the break falls before "three" and the trailing
        // space is dropped.
        assertArrayEquals(new String[] {"one two", "three"}, Collision.splitLines("one two three", font, font.stringWidth("one two ")));
        // A word wider than the limit is cut inside the word, and joining the pieces gives back
        // every character.
        String[] hard = Collision.splitLines("abcdefghij", font, font.stringWidth("abcd"));
        assertEquals("abcdefghij", String.join("", hard));
        // The hard cut and the real help and about texts must all fit in 108 pixels with no space
        // at either end of a line.
        for (String[] lines : new String[][] {hard, Collision.splitLines(GameCanvas.helpAboutLines[0], font, 108),
                Collision.splitLines(GameCanvas.aboutLines[0], font, 108)}) {
            for (String line : lines) {
                assertTrue("too wide: " + line, font.stringWidth(line) <= 108);
                assertFalse("space at an end: '" + line + "'", line.startsWith(" ") || line.endsWith(" "));
            }
        }
        // the space right after a full line is where it wraps, not inside the next word
        assertArrayEquals(new String[] {"abcd", "efgh"}, Collision.splitLines("abcd efgh", font, font.stringWidth("abcd")));
    }
}
