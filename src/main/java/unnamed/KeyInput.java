/*
 * Turns key input into per-frame bit masks of held and newly pressed keys, read either from a
 * six-slot ring buffer of key states or from a scripted playback list. updateKeys should run once
 * per frame before isKeyHeld or isKeyPressed are queried. It sets heldKeys, derives pressedKeys as
 * the bits newly set since the previous frame, and flags repeatKeys when the same press recurs
 * within four frames. keyCodeToMask and gameKeyToMask translate playback and device codes into
 * this shared bit layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class KeyInput
{
    public static int heldKeys;
    public static int pressedKeys;
    public static int repeatKeys;
    public static int lastPressedKeys;
    public static int pressFrames;
    public static int keyState;
    /**
     * One slot always stays empty so that full and empty differ, which leaves room for at most
     * five states.
     */
    private static int[] keyQueue = new int[6];
    private static int queueWriteIndex;
    private static int queueReadIndex;
    public static Vector playbackCommands = new Vector();
    public static boolean playbackActive;
    
    public static final void resetKeys() {
        KeyInput.pressFrames = 0;
        KeyInput.pressedKeys = 0;
        KeyInput.heldKeys = 0;
        KeyInput.repeatKeys = 0;
        KeyInput.lastPressedKeys = 0;
        KeyInput.keyState = 0;
        for (int i = 0; i < 6; ++i) {
            KeyInput.keyQueue[i] = 0;
        }
        KeyInput.queueWriteIndex = (KeyInput.queueReadIndex = 0);
    }
    
    public static final boolean enqueueKey(final int key) {
        // Full when the next write would land on the read index: write 4 and read 5 give (4 + 1) %
        // 6 == 5, so the key is dropped.
        if ((KeyInput.queueWriteIndex + 1) % 6 == KeyInput.queueReadIndex) {
            return false;
        }
        KeyInput.keyQueue[KeyInput.queueWriteIndex] = key;
        KeyInput.queueWriteIndex = (KeyInput.queueWriteIndex + 1) % 6;
        return true;
    }
    
    public static final int dequeueKey() {
        // An empty queue yields keyState instead of a queued value.
        if (KeyInput.queueWriteIndex == KeyInput.queueReadIndex) {
            return KeyInput.keyState;
        }
        final int key = KeyInput.keyQueue[KeyInput.queueReadIndex];
        KeyInput.queueReadIndex = (KeyInput.queueReadIndex + 1) % 6;
        return key;
    }
    
    public static final int keyCodeToMask(final int code) {
        switch (code) {
            case 0: {
                return 16;
            }
            case 1: {
                return 32;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 64;
            }
            case 4: {
                return 4;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 8;
            }
            case 7: {
                return 256;
            }
            case 8: {
                return 2;
            }
            case 9: {
                return 512;
            }
            case 10: {
                return 1024;
            }
            case 11: {
                return 2048;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Appends four values per command, in the order updateKeys reads them. Existing commands are
     * kept.
     */
    public static final void loadPlayback(final int[] array) {
        KeyInput.playbackActive = true;
        for (int i = 0; i < array.length; ++i) {
            KeyInput.playbackCommands.addElement(String.valueOf(array[i]));
        }
    }
    
    public static final void updateKeys() {
        if (KeyInput.playbackActive) {
            if (KeyInput.playbackCommands.size() == 0) {
                KeyInput.playbackActive = false;
                // When the script runs out, the game returns to the previous screen only if it was
                // screen 16.
                if (GameCanvas.previousScreenId == 16) {
                    GameCanvas.switchScreen(GameCanvas.previousScreenId);
                }
                return;
            }
            // command layout: [0] key code, [1] action, [2] hold frames, [3] repeat count
            int holdFrames = Integer.parseInt((String)KeyInput.playbackCommands.elementAt(2));
            final int action = Integer.parseInt((String)KeyInput.playbackCommands.elementAt(1));
            int repeats = Integer.parseInt((String)KeyInput.playbackCommands.elementAt(3));
            final int mask = KeyInput.keyCodeToMask(Integer.parseInt((String)KeyInput.playbackCommands.elementAt(0)));
            int newKeys = mask;
            // Action 2 clears the key's held bit first, so it counts as newly pressed even if it
            // was held on the last frame.
            if (action == 2) {
                KeyInput.heldKeys &= ~mask;
            }
            // A hold count of 0 releases the key. Each remaining repeat costs one extra frame that
            // resets all keys and returns early, because the hold count stays 0. With codes 5, 1,
            // 2, 1, key 16384 is pressed for two frames, then one frame resets, and the next frame
            // removes the command.
            if (holdFrames == 0) {
                newKeys &= ~mask;
                if (repeats > 0) {
                    resetKeys();
                    --repeats;
                    KeyInput.playbackCommands.removeElementAt(3);
                    KeyInput.playbackCommands.insertElementAt(String.valueOf(repeats), 3);
                    return;
                }
                KeyInput.playbackCommands.removeElementAt(3);
                KeyInput.playbackCommands.removeElementAt(2);
                KeyInput.playbackCommands.removeElementAt(1);
                KeyInput.playbackCommands.removeElementAt(0);
            }
            else if (holdFrames > 0) {
                --holdFrames;
                KeyInput.playbackCommands.removeElementAt(2);
                KeyInput.playbackCommands.insertElementAt(String.valueOf(holdFrames), 2);
            }
            KeyInput.pressedKeys = (newKeys & ~KeyInput.heldKeys);
            KeyInput.heldKeys = newKeys;
        }
        else {
            final int keys = dequeueKey();
            KeyInput.pressedKeys = (keys & ~KeyInput.heldKeys);
            KeyInput.heldKeys = keys;
        }
        // pressFrames counts frames since the last fresh press. The same mask pressed again within
        // fewer than 4 frames sets repeatKeys and clears lastPressedKeys, so a third press starts
        // over. A frame with no new press clears repeatKeys.
        ++KeyInput.pressFrames;
        if (KeyInput.pressedKeys != 0) {
            if (KeyInput.lastPressedKeys != 0 && KeyInput.pressFrames < 4 && KeyInput.lastPressedKeys == KeyInput.pressedKeys) {
                KeyInput.repeatKeys = KeyInput.pressedKeys;
                KeyInput.lastPressedKeys = 0;
            }
            else {
                KeyInput.pressFrames = 0;
                KeyInput.repeatKeys = 0;
                KeyInput.lastPressedKeys = KeyInput.pressedKeys;
            }
        }
        else if (KeyInput.repeatKeys != 0) {
            KeyInput.repeatKeys = 0;
        }
    }
    
    public static final boolean isKeyHeld(final int mask) {
        return (KeyInput.heldKeys & mask) != 0x0;
    }
    
    public static final boolean hasPressedKey() {
        return KeyInput.pressedKeys != 0;
    }
    
    public static final boolean isKeyPressed(final int mask) {
        return (KeyInput.pressedKeys & mask) != 0x0;
    }
    
    /**
     * Negative device codes are negated first. Game actions 1-5 share bits with KEY_NUM2, 8, 4, 6
     * and 5. For example, 5 and KEY_NUM5 both give 16384, the bit Hero watches. Unknown codes give
     * 0.
     */
    public static final int gameKeyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -1: {
                return 32768;
            }
            case 1:
            case Canvas.KEY_NUM2: {
                return 1;
            }
            case 2:
            case Canvas.KEY_NUM8: {
                return 2;
            }
            case 3:
            case Canvas.KEY_NUM4: {
                return 4;
            }
            case 4:
            case Canvas.KEY_NUM6: {
                return 8;
            }
            case 5:
            case Canvas.KEY_NUM5: {
                return 16384;
            }
            case 6: {
                return 4096;
            }
            case 7: {
                return 8192;
            }
            case Canvas.KEY_POUND: {
                return 2048;
            }
            case Canvas.KEY_STAR: {
                return 1024;
            }
            case Canvas.KEY_NUM0: {
                return 16;
            }
            case Canvas.KEY_NUM1: {
                return 32;
            }
            case Canvas.KEY_NUM3: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            default: {
                return 0;
            }
        }
    }
}
