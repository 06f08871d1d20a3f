package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest extends GameTest {
    @Test
    public void logoScreensThenTitle() throws Exception {
        startGame();
        assertEquals(0, GameCanvas.screenId);
        frame();
        assertEquals(0xffffff, pixel(2, 2));
        framesUntilScreen(2, 100);
        assertEquals(2, GameCanvas.screenId);
        frame();
        assertEquals("Play", GameCanvas.menuItems[GameCanvas.menuIndex]);
    }
}
