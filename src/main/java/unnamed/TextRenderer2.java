package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text placement inside the layout items of TextRenderer.
 */
public final class TextRenderer2 {
    // the anchor point of a text in bounds (x, y, width, height), less the layout offset when offset is set
    public static final short[] computeTextPos(short[] bounds, int anchor, boolean offset) {
        int x = bounds[0];
        int y = bounds[1];
        if ((anchor & Graphics.HCENTER) != 0) {
            x += bounds[2] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += bounds[2];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += bounds[3] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += bounds[3];
        }
        if (offset) {
            x -= TextRenderer.offsetX;
            y -= TextRenderer.offsetY;
        }
        return new short[] {(short) x, (short) y};
    }

    public static final void drawTextInRect(Graphics g, String text, Rect rect, int color, int outlineColor) {
        String[] lines = Collision.splitLines(text, g.getFont(), rect.width);
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        for (int i = 0; i < lines.length; i++) {
            Collision.drawOutlinedString(g, lines[i], rect.x, rect.y + i * Fonts.lineHeight, 20, color, outlineColor);
        }
        g.setClip(0, 0, 128, 160);
    }

    // draws the wrapped text moved up by -offset inside the box, placed across it by the anchor, and returns its height
    public static final int drawScrollingText(Graphics g, String text, int offset, int x, int y, int width, int height, int anchor, int color, int outlineColor) {
        String[] lines = Collision.splitLines(text, g.getFont(), width);
        int textX = computeTextPos(new short[] {(short) x, (short) y, (short) width, (short) height}, anchor, false)[0];
        g.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            Collision.drawOutlinedString(g, lines[i], textX, y + offset + i * Fonts.lineHeight,
                    (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP, color, outlineColor);
        }
        g.setClip(0, 0, 128, 160);
        return lines.length * Fonts.lineHeight;
    }
}
