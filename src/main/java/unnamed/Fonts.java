package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts, colours and soft key labels the screens share.
 */
public final class Fonts {
    public static final Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int lineHeight = normal.getHeight();
    public static final int charWidth = normal.charWidth('W');
    // text colours by style colour index; 0 is white
    public static final int[] palette = {0xffffff, 0xffff00, 0xff0000, 0x00ff00, 0x00ffff};
    public static final String[] softKeyLabels = {"OK", "Back"};
}
