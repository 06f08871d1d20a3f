/*
 * Static helpers that keep no state apart from one shared Random. The drawing helpers assume a 128
 * by 160 screen and reset the clip to that full screen after any clipped drawing, so later drawing
 * is not cut off. Geometry uses whole degrees and fixed point scaled by 1024, read from a
 * quarter-wave sine table, and angle inverts it by trying every degree. Short arrays are stored as
 * a short length followed by the values, so readShortArray reads back exactly what writeShortArray
 * writes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: images, text drawing, box overlap, integer geometry, random numbers and short arrays.
 */
public final class Collision {
    /**
     * Shared by every randomRange call.
     */
    private static final Random random = new Random();
    // sin of 0..90 degrees, scaled by 1024
    private static final short[] sinTable = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
        350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
        658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
        887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
        1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
    };

    public static final Image loadImage(String name) {
        try {
            return Image.createImage(Collision.class.getResourceAsStream("/img/" + name + ".png"));
        } catch (Exception e) {
            // Any failure, a missing resource included, gives null rather than an exception.
            System.out.println("loadImage(): no image " + name);
            return null;
        }
    }

    // text with a one pixel outline when outlineColor is not negative
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        // Four copies offset by one pixel in each direction form the outline, and the main text is
        // drawn after them so it lies on top.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // a centered box with the text and the soft key labels under it
    public static final void drawMessageBox(Graphics g, String text, String left, String right, int color, int outlineColor) {
        // The wrap width of 112 leaves a 4 pixel margin on each side of the 120 wide box.
        String[] lines = splitLines(text, g.getFont(), 112);
        int height = lines.length * Fonts.lineHeight + 8;
        // The box is centred on y 80, half the screen height; for example 3 lines at a line height
        // of 13 give a height of 47 and a top of 57.
        int top = 80 - height / 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(4, top, 120, height);
        g.setColor(color);
        // drawRect covers width + 1 pixels, so 119 matches the 120 pixel fill.
        g.drawRect(4, top, 119, height);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 17 is HCENTER | TOP, so the lines are centred on the screen's middle column.
            drawOutlinedString(g, lines[i], 64, top + 4 + i * Fonts.lineHeight, 17, color, outlineColor);
        }
        GameCanvas.drawSoftKeys(g, left, right, color, outlineColor);
    }

    // digits cut from a strip of ten, each digitWidth wide
    public static final void drawImageNumber(Graphics g, Image digits, String number, int x, int y, int anchor, int digitWidth) {
        int width = number.length() * digitWidth;
        int height = digits.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < number.length(); i++) {
            // Each digit is clipped to its own cell while the whole strip is shifted left by the
            // digit's value times digitWidth, so only that digit shows; '7' with digitWidth 6
            // draws the strip 42 pixels to the left. Only the characters '0' to '9' map to a
            // digit.
            g.setClip(x + i * digitWidth, y, digitWidth, height);
            g.drawImage(digits, x + i * digitWidth - (number.charAt(i) - '0') * digitWidth, y, 20);
        }
        g.setClip(0, 0, 128, 160);
    }

    public static final void drawLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        Graphics g = GameCanvas.currentGraphics;
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(g, lines[i], x, y + i * Fonts.lineHeight, anchor, color, outlineColor);
        }
    }

    // splits at '|', and at the last space before a line grows wider than width (inside a word when it has none)
    public static final String[] splitLines(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length(); i++) {
            // The i > start + 1 test keeps at least one character on each line, so a single
            // character wider than width cannot loop forever. On overflow, i is set to start - 1
            // and the loop's i++ rescans from the new line start.
            if (i > start + 1 && font.stringWidth(text.substring(start, i)) > width) {
                int cut = lastSpace > start ? lastSpace : i - 1;
                lines.addElement(text.substring(start, cut));
                // A cut at a space drops that space. A cut inside a word keeps the character at
                // the cut for the next line.
                start = cut == lastSpace ? cut + 1 : cut;
                lastSpace = -1;
                i = start - 1;
            } else if (i == text.length() || text.charAt(i) == '|') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastSpace = -1;
            } else if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final void drawBoxedString(Graphics g, String text, int x, int y, int width, int height, int color, int outlineColor) {
        g.setClip(x, y, width, height);
        drawOutlinedString(g, text, x + width / 2, y, 17, color, outlineColor);
        g.setClip(0, 0, 128, 160);
    }

    // fills the screen width in black from y down over height
    public static final void fillBlackBand(Graphics g, int x, int y, int height) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(x, y, 128 - x, height);
    }

    // boxes are left, top, right, bottom
    public static final boolean rectsOverlap(short[] a, short[] b) {
        // The edges are inclusive, so boxes that only touch count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static final void offsetBox(short[] box, int x, int y) {
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
    }

    private static int sin(int angle) {
        // Maps any angle into 0..359; for example -90 becomes 270, which gives -1024.
        angle = (angle % 360 + 360) % 360;
        if (angle <= 90) {
            return sinTable[angle];
        } else if (angle <= 180) {
            return sinTable[180 - angle];
        } else if (angle <= 270) {
            return -sinTable[angle - 180];
        }
        return -sinTable[360 - angle];
    }

    public static final int scaledSin(int length, int angle) {
        // For example, scaledSin(100, 30) is 100 * 512 >> 10, which is 50.
        return length * sin(angle) >> 10;
    }

    public static final int scaledCos(int length, int angle) {
        return length * sin(angle + 90) >> 10;
    }

    // angle in degrees of the vector dx, dy (y grows downward)
    public static final int angle(int dx, int dy) {
        // Each degree is scored by how far its cosine and sine, scaled to the vector's length,
        // miss dx and dy. On a tie the lowest angle wins. For example, (0, 10) gives 90, which
        // points down the screen.
        int best = 0;
        int bestError = Integer.MAX_VALUE;
        int length = distance(Math.abs(dx), Math.abs(dy));
        if (length == 0) {
            return 0;
        }
        for (int a = 0; a < 360; a++) {
            int error = Math.abs(scaledCos(length, a) - dx) + Math.abs(scaledSin(length, a) - dy);
            if (error < bestError) {
                bestError = error;
                best = a;
            }
        }
        return best;
    }

    public static final int distance(int dx, int dy) {
        // Squaring in double keeps large components from overflowing int; the root is truncated.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // a number from min to max, both included
    public static final int randomRange(int min, int max) {
        // The remainder falls in -(max - min) to max - min, and its absolute value gives the
        // offset from min. max must not be below min.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    public static final short readShort(byte high, byte low) {
        // The low byte is masked so that sign extension does not overwrite the high byte; high 1
        // and low -1 give 511.
        return (short) ((high << 8) | (low & 0xFF));
    }

    // layout: short length, then the shorts
    public static final short[] readShortArray(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final void writeShortArray(short[] values, DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }
}
