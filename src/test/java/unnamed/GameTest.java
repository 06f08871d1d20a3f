package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game on MicroEmulator's device as its Headless launcher sets it up, one frame at a time as
 * GameCanvas.run does.
 */
public abstract class GameTest {
    /**
     * Key codes as the canvas receives them for the game keys and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean deviceReady;
    protected GameCanvas canvas;
    protected Image screen;
    protected Graphics g;

    // a new game as CMIDlet starts it, with its frame thread stopped so that the test steps the frames
    protected final void startGame() throws Exception {
        // The device is set up once for the whole test run, since this flag is static.
        if (!deviceReady) {
            Headless headless = new Headless();
            // Headless keeps its emulator private, so reflection reaches it.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            deviceReady = true;
        }
        // Threads before the canvas, so the frame thread it starts can be told apart.
        Set before = new HashSet(Thread.getAllStackTraces().keySet());
        canvas = new GameCanvas();
        // Makes the frame thread end; each new thread gets up to two seconds to finish.
        GameCanvas.running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(2000);
            }
        }
        // Set again so the game runs, now stepped only by frame().
        GameCanvas.running = true;
        // Frames are drawn into an image the size of the screen, 128 by 160.
        screen = Image.createImage(128, 160);
        g = screen.getGraphics();
    }

    protected final void frame() {
        // Keys are read before painting, in the order of GameCanvas.run.
        KeyInput.updateKeys();
        canvas.paint(g);
    }

    protected final void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // presses and releases a key, a frame each
    protected final void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    // frames until the screen is shown, at most limit; the loading screen waits for the load thread
    protected final void framesUntilScreen(int id, int limit) {
        for (int i = 0; i < limit && GameCanvas.screenId != id; i++) {
            frame();
            // On the loading screen, spins up to 5 s for the load thread to reach 100, so frames
            // don't outrun the load.
            for (long end = System.currentTimeMillis() + 5000; GameCanvas.screenId == 3 && GameCanvas.getLoadStage() < 100
                    && System.currentTimeMillis() < end;) {
                Thread.yield();
            }
        }
    }

    // the colour of a pixel of the last frame
    protected final int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
