/*
 * Plays the title menu through GameCanvas frame by frame, pressing keys and then checking
 * screenId, menu fields and pixels of the last drawn frame. The screen ids used are 0 for the
 * logos, 2 for the title, 8 for the quit question, 9 for help and 10 for about. Each test first
 * reaches the title through the title helper, and the drawn helper searches the frame for a colour
 * so that text and arrows are checked by where they are drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title menu's jobs, played through GameCanvas with keys and frames. */
public class TitleMenuTest extends GameTest {
    /**
     * Colours searched for in frames: the border of the no-data box, the help page arrows and the
     * quit question text.
     */
    private static final int BOX = 13686171, HELP = 16764672, QUIT = 16764023;

    @Before
    public void toTitle() throws Exception {
        startGame();
        KeyInput.resetKeys();
    }

    private void title() {
        // Waits up to 100 frames for the title, then runs one more frame so that later pixel
        // checks see the title drawn.
        framesUntilScreen(2, 100);
        frame();
        assertEquals(2, GameCanvas.screenId);
    }

    // true if a pixel of the colour is in the rectangle of the last frame
    private boolean drawn(int colour, int x0, int y0, int x1, int y1) {
        // Bounds are exclusive on the right and bottom, and the scan stops at the first match.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (pixel(x, y) == colour) return true;
        return false;
    }

    private void pages(int screenId, String text) {
        assertEquals(screenId, GameCanvas.screenId);
        // The shown lines must be exactly the text split at width 108.
        assertEquals(String.join("|", Collision.splitLines(text, Fonts.normal, 108)), String.join("|", GameCanvas.helpLines));
        // Six lines fit on a page, so 13 lines give pages 0 to 2 and last is (13 - 1) / 6 = 2.
        int last = (GameCanvas.helpLines.length - 1) / 6;
        assertEquals(0, GameCanvas.helpPage);
        // The << arrow sits in x 38 to 60 and the >> arrow in x 68 to 90, both in y 133 to 150.
        assertFalse("<< on first page", drawn(HELP, 38, 133, 60, 150));
        assertEquals(last > 0, drawn(HELP, 68, 133, 90, 150));
        // Pressing right last + 1 times checks that paging stops at the last page.
        for (int i = 0; i <= last; i++) press(RIGHT);
        assertEquals(last, GameCanvas.helpPage);
        assertEquals(last > 0, drawn(HELP, 38, 133, 60, 150));
        assertFalse(">> on last page", drawn(HELP, 68, 133, 90, 150));
        press(LEFT);
        assertEquals(Math.max(last - 1, 0), GameCanvas.helpPage);
        // Soft right leaves the pages and returns to the title.
        press(SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void logoScreensThenTitle() throws Exception {
        assertEquals(0, GameCanvas.screenId);
        int logos = 0, previous = -1;
        // Logo frames keep a white corner pixel; at frames 5, 25 and 45 the centre is hashed, and
        // each sample must have coloured pixels and differ from the one before, which proves three
        // different logos.
        for (int i = 0; i < 100 && GameCanvas.screenId == 0; i++) {
            frame();
            if (GameCanvas.screenId != 0) break;
            assertEquals(0xffffff, pixel(0, 0));
            if (i % 20 == 5) {
                int centre = 0, coloured = 0;
                for (int y = 40; y < 120; y++) for (int x = 16; x < 112; x++) {
                    centre = centre * 31 + pixel(x, y);
                    if (pixel(x, y) != 0xffffff) coloured++;
                }
                assertTrue("logo " + i / 20 + " is drawn", coloured > 0 && centre != previous);
                previous = centre;
                logos++;
            }
        }
        assertEquals(3, logos);
        title();
        assertEquals("Play", GameCanvas.menuItems[GameCanvas.menuIndex]);
        // White pixels in three regions show the << Play >> line.
        assertTrue("<< Play >>", drawn(0xffffff, 10, 136, 30, 148) && drawn(0xffffff, 50, 136, 78, 148) && drawn(0xffffff, 96, 136, 118, 148));
    }

    @Test
    public void leftAndRightCycleTheFiveEntries() {
        title();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
            seen.append(GameCanvas.menuItems[GameCanvas.menuIndex]).append(' ');
        }
        for (int i = 0; i < 5; i++) {
            press(LEFT);
            seen.append(GameCanvas.menuItems[GameCanvas.menuIndex]).append(' ');
        }
        // The order shows entries 2 and 3 skipped and the index wrapping at both ends.
        assertEquals("Resume Help About Quit Play Quit About Help Resume Play ", seen.toString());
    }

    @Test
    public void helpPagesAndBack() {
        title();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertTrue("help has several pages", GameCanvas.helpLines.length > 6);
        pages(9, GameCanvas.helpAboutLines[0]);
    }

    @Test
    public void aboutPagesAndBack() {
        title();
        press(LEFT);
        press(LEFT);
        // Soft left also selects the entry, here opening about.
        press(SOFT_LEFT);
        pages(10, GameCanvas.aboutLines[0]);
    }

    @Test
    public void quitAsksThenBackOrOk() {
        title();
        press(LEFT);
        press(FIRE);
        assertEquals(8, GameCanvas.screenId);
        assertTrue("Are you sure to quit?", drawn(QUIT, 20, 70, 108, 95));
        press(SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenId);
        assertTrue(GameCanvas.running);
        // A frame runs between the return to the title and the next press.
        frame();
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals(8, GameCanvas.screenId);
        press(SOFT_LEFT);
        // The finally block restores the static running flag so later tests don't start with the
        // MIDlet marked as ended.
        try {
            assertFalse("OK ends the MIDlet", GameCanvas.running);
        } finally {
            GameCanvas.running = true;
        }
    }

    @Test
    public void resumeWithoutSaveShowsNoDataUntilAKey() {
        title();
        assertFalse(drawn(BOX, 4, 70, 5, 90));
        press(RIGHT);
        press(FIRE);
        // Ten frames give the failed resume time to open its box.
        frames(10);
        assertEquals(2, GameCanvas.screenId);
        assertTrue("No game data box", drawn(BOX, 4, 70, 5, 90));
        press(RIGHT);
        // The first key after the box only closes it, so the index stays on Resume (1).
        assertEquals("the key only closes the box", 1, GameCanvas.menuIndex);
        assertFalse(drawn(BOX, 4, 70, 5, 90));
        press(RIGHT);
        assertEquals(4, GameCanvas.menuIndex);
    }

    @Test
    public void playOnTheEmulatorIsRefused() {
        title();
        press(FIRE);
        // After 40 frames the game is still on the title with Play selected.
        frames(40);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
