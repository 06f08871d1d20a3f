package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an Animation frame by frame.
 * <p>
 * Meaning given to Animation's arrays: entryIds are the Frame sheets the pieces draw from;
 * vertexData holds the pieces, 5 bytes each (Frame id, part of that sheet, dx, dy, transform);
 * a picture f is the pieces pointOffsets[f]..pointOffsets[f+1]-1; an action a is the steps
 * maskOffsets[a]..maskOffsets[a+1]-1, maskTypes[a] is 1 when it loops and intValues[a] packs its
 * keyframe (vx, vy, ax, ay, one signed byte each, high byte first); a step s is segData[4s..4s+3]
 * (picture, ticks, box set, flags: 1 = hit frame) and polyData[4s..4s+3] (frame values A to D);
 * a box set b is boxes[10b..10b+9]: body box, attack box (left, top, right, bottom) and two x values.
 * partIndices, partLists, pointData, pointFlags and rects are not used by this game.
 */
public final class AnimPlayer {
    public Animation data;
    public int x;
    public int y;
    public int actionId;
    public int frameIndex;
    public int counter;
    /**
     * 1 draws the pieces as stored; a negative value mirrors the pieces and the box x values.
     */
    public int facing = 1;
    // 4: the action has played out
    public int flags;
    // ticks per step when above zero
    public int speed;
    // 0: as the action says, 1: play once
    public int mode;
    public short[] boxEdges = new short[10];

    public AnimPlayer(Animation data, int x, int y) {
        this(data, x, y, 0);
    }

    public AnimPlayer(Animation data, int x, int y, int actionId) {
        this.data = data;
        this.x = x;
        this.y = y;
        setAction(actionId);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * flags and speed are reset, but mode is kept.
     */
    public final void setAction(int actionId) {
        this.actionId = actionId;
        setCounter(actionId, 0, 0);
        flags = 0;
        speed = 0;
    }

    public final void setCounter(int actionId, int frameIndex, int counter) {
        this.actionId = actionId;
        this.frameIndex = frameIndex;
        this.counter = counter;
        // With no data or an empty action, boxEdges keeps its last contents.
        if (data == null || frameCount(actionId) <= 0) {
            return;
        }
        short[] boxes = data.boxes;
        // Box set b starts at boxes[10b], so set 2 starts at boxes[20].
        int set = data.segData[step(actionId, frameIndex) * 4 + 2] * 10;
        for (int i = 0; i < 10; i++) {
            boxEdges[i] = boxes[set + i];
        }
        // Mirroring swaps left and right and negates them, so left -4, right 10 becomes left -10,
        // right 4; y values stay as they are.
        if (facing < 0) {
            boxEdges[0] = (short) -boxes[set + 2];
            boxEdges[2] = (short) -boxes[set];
            boxEdges[4] = (short) -boxes[set + 6];
            boxEdges[6] = (short) -boxes[set + 4];
            boxEdges[8] = (short) -boxes[set + 8];
            boxEdges[9] = (short) -boxes[set + 9];
        }
    }

    private int step(int actionId, int frameIndex) {
        return data.maskOffsets[actionId] + frameIndex;
    }

    public final int frameCount(int actionId) {
        return data.maskOffsets[actionId + 1] - data.maskOffsets[actionId];
    }

    public final void advance() {
        if (data == null || (flags & 4) != 0) {
            return;
        }
        // A positive speed replaces every step's own tick count.
        int ticks = speed > 0 ? speed : data.segData[step(actionId, frameIndex) * 4 + 1];
        if (++counter < ticks) {
            return;
        }
        int next = frameIndex + 1;
        // A looping action wraps to step 0 unless mode is 1. Otherwise it stays on its last step
        // and sets flag 4, and advance then does nothing until setAction clears the flags.
        if (next >= frameCount(actionId)) {
            if (data.maskTypes[actionId] == 1 && mode == 0) {
                next = 0;
            } else {
                next = frameIndex;
                flags |= 4;
            }
        }
        setCounter(actionId, next, 0);
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final void setBoxValue(int index, int value) {
        boxEdges[index] = (short) value;
    }

    public final boolean hasFrameFlag(int actionId, int frameIndex) {
        return (data.segData[step(actionId, frameIndex) * 4 + 3] & 1) != 0;
    }

    public final int frameInfoA(int actionId, int frameIndex) {
        return data.polyData[step(actionId, frameIndex) * 4];
    }

    public final int frameInfoB(int actionId, int frameIndex) {
        return data.polyData[step(actionId, frameIndex) * 4 + 1];
    }

    public final int frameInfoC(int actionId, int frameIndex) {
        return data.polyData[step(actionId, frameIndex) * 4 + 2];
    }

    public final int frameInfoD(int actionId, int frameIndex) {
        return data.polyData[step(actionId, frameIndex) * 4 + 3];
    }

    public final byte[] readKeyframe() {
        int packed = data.intValues[actionId];
        // High byte first, so 0x0102FF03 gives vx 1, vy 2, ax -1, ay 3.
        return new byte[] {(byte) (packed >> 24), (byte) (packed >> 16), (byte) (packed >> 8), (byte) packed};
    }

    // draws at x, y on the screen
    public final void draw(Graphics g) {
        drawAt(g, x, y);
    }

    // draws at x, y in the level, seen from the camera; the box is not used
    public final void draw(Graphics g, short[] box) {
        drawAt(g, x - Camera.cameraX, y - Camera.cameraY);
    }

    private void drawAt(Graphics g, int px, int py) {
        if (data == null || frameCount(actionId) <= 0) {
            return;
        }
        int picture = data.segData[step(actionId, frameIndex) * 4];
        byte[] pieces = data.vertexData;
        // pointOffsets counts pieces, and each piece takes 5 bytes, so the offsets are multiplied
        // by 5.
        for (int i = data.pointOffsets[picture] * 5; i < data.pointOffsets[picture + 1] * 5; i += 5) {
            Frame sheet = data.getFrame(pieces[i]);
            int dx = pieces[i + 2];
            int transform = pieces[i + 4];
            if (facing < 0) {
                // A mirrored piece is placed by its far edge: dx 3 with a part 10 wide becomes
                // -13.
                dx = -dx - sheet.parts[pieces[i + 1] * 4 + 2];
                transform ^= 4;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            sheet.draw(g, pieces[i + 1], px + dx, py + pieces[i + 3], 20, transform);
        }
    }

    /**
     * After this, advance, setCounter and drawing do nothing.
     */
    public final void release() {
        data = null;
    }
}
