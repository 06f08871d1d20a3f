/*
 * Draws UI items described by a layout table from /bin/uiform.bin, where each item is an 18-short
 * row inside a group. Getters pick single fields from a row, and getBounds takes a 4-short box (x,
 * y, width, height) from fields 9 to 12. The constructor loads the table and the animation
 * resources, then sets offsetX and offsetY to 24, which are subtracted from layout coordinates
 * before drawing. Items appear either as animations through two shared AnimPlayer instances or as
 * outlined text. Type-1 items scroll their text upward over time, with the scroll state kept in
 * static fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   public static int offsetX;
   public static int offsetY;
  /**
   * layoutData is indexed [group][item][field]; names and valueData are parallel arrays with one
   * entry per string.
   */
  public static   short[][][] layoutData;   public static String[] names;
   public static  short[][] valueData;
   /**
    * Fixed at 20 entries and filled by Animation.loadAnimations.
    */
   public static  Animation[] resources = new Animation[20];
   public static  Frame[] animations = new Frame[20];
    private static AnimPlayer itemAnimator;
private static    Animation resourceLoader;
    public static short animationId;
   public static  short currentAnimId;
private static    AnimPlayer textAnimator;
    /**
     * scrollOffset is the vertical pixel shift of scrolled text: zero or negative while scrolling
     * up, reset to the box height to re-enter from below.
     */
    public static int scrollOffset;
   public static  int lastTextKey;
   public static  int scrollDelayMs;
   /**
    * Time at which the current text appeared; scrolling waits scrollDelayMs from it.
    */
   public static long scrollStartTime;

    static {
      scrollOffset=0;
     lastTextKey=0;
      scrollDelayMs = 1500; //滚动延迟时间，单位毫秒
   }

    /**
     * Must run before any draw call, since the draw calls use layoutData and the animators built
     * here.
     */
    public TextRenderer() {
      loadFromResource("/bin/uiform.bin");
      initResources();
      offsetX=24;
      offsetY=24;
   }

    // layout: short string count, per string its short values (short array) and UTF name; short group count, per group its short item count and 18 shorts an item
    public static final void loadFromResource(String resourcePath) {
      try {
         // A missing resource gives a null stream; reading then throws, the exception is printed,
         // and the tables are left unset.
         DataInputStream stream = new DataInputStream(TextRenderer.class.getResourceAsStream(resourcePath));
         readStrings(stream);
         readLayouts(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

    /**
     * Each entry's shorts come before its UTF name, and the counts are read as signed shorts.
     */
    private static void readStrings(DataInputStream in) throws IOException {
      short count = in.readShort();
      names = new String[count];
      valueData = new short[count][];

      for(int i = 0; i < count; ++i) {
         short length = in.readShort();
         valueData[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            valueData[i][j] = in.readShort();
         }

         names[i] = in.readUTF();
      }

   }

    /**
     * Every item is a fixed 18 shorts, with no per-item length in the data.
     */
    private static void readLayouts(DataInputStream in) throws IOException {
      short count = in.readShort();
      layoutData = new short[count][][];

      for(int i = 0; i < count; ++i) {
         short length = in.readShort();
         layoutData[i] = new short[length][];

         for(int j = 0; j < length; ++j) {
            layoutData[i][j] = new short[18];

            for(int k = 0; k < 18; ++k) {
               layoutData[i][j][k] = in.readShort();
            }
         }
      }

   }

    public static final void initResources() {
      // The null check makes repeated constructor calls reuse resources already loaded.
      if (resources[0] == null) {
         resourceLoader = new Animation();
         Animation.loadAnimations("/bin/uires.bin", new int[]{0}, resources, animations);
         itemAnimator = new AnimPlayer(resources[0], 0, 0, 0);
         textAnimator = new AnimPlayer(resources[0], 0, 0, 0);
      }

   }

    public static final short getX(int group, int item) {
      return layoutData[group][item][2];
   }

    public static final short getY(int group, int item) {
      return layoutData[group][item][3];
   }

    public static final short[] getBounds(int group, int item) {
      short[] bounds = new short[4];
      // Copied so callers may change the returned box without touching the layout table.
      System.arraycopy(layoutData[group][item], 9, bounds, 0, 4);
      return bounds;
   }

    public static final int getType(int group, int item) {
      return layoutData[group][item][14];
   }

    public static final short getAnimId(int group, int item) {
      return layoutData[group][item][16];
   }

    public static final void drawItem(Graphics g, int group, int item) {
      // -1 marks a logically deleted item, which is logged and skipped.
      if (item == -1) {
         System.out.println("ui数据已经被逻辑删除");
      } else {


         // A negative field 2 hides the item.
         if (getX(group, item) >= 0) {
            playItemAnimation(group, item);
            drawAnimations(g);
         }

      }
   }

    public static final void drawAnimatedItem(Graphics g, int group, int item, short[] unused) {
      currentAnimId = getAnimId(group, item);
      if (currentAnimId < 0) {
         return;
      }
      short[] bounds = getBounds(group, item);
      // Centre of the box, shifted by the offset: bounds (40, 60, 20, 10) give cx = 40 + 10 - 24 =
      // 26 and cy = 60 + 5 - 24 = 41.
      int cx = bounds[0] + bounds[2] / 2 - offsetX;
      int cy  = bounds[1] + bounds[3] / 2 - offsetY;
      textAnimator.x = cx;
      textAnimator.y = cy;
      // setAction is called only when the id changes, so repeated calls with the same item keep
      // advancing the current action.
      if (textAnimator.actionId != currentAnimId) {
         textAnimator.setAction(currentAnimId);
      }
      // The frame table is a static in Animation, so it is reset to this class's frames before
      // advancing and drawing.
      Animation.setFrameTable(animations);
      textAnimator.advance();
      textAnimator.draw(g);
    }

    public static final void playItemAnimation(int group, int item) {

      // Field 3 of the row serves as the animation id here, while drawAnimatedItem uses field 16.
      currentAnimId = getY(group, item);
      if (currentAnimId < 0) {
         System.out.println("动画ID不存在");
         return;
      }

      short[] bounds = getBounds(group, item);
      int cx = bounds[0] + bounds[2] / 2 - offsetX;
      int cy = bounds[1] + bounds[3] / 2 - offsetY;
      itemAnimator.x = cx;
      itemAnimator.y = cy;
      // Unlike drawAnimatedItem, this calls setAction on every call.
      itemAnimator.setAction(currentAnimId);
      Animation.setFrameTable(animations);
   }

    /**
     * Draws whatever action and position playItemAnimation last set.
     */
    public static final void drawAnimations(Graphics g) {
      itemAnimator.advance();
      itemAnimator.draw(g);
   }

    public static final void drawItemText(Graphics g, String text, int group, int item, int anchor, int textColor, int shadowColor) {
      short[] bounds = getBounds(group, item);
      short[] pos = computeTextPos(bounds, anchor, true);
      short x = pos[0];
      short y = pos[1];
      // outline the text by drawing it shifted one pixel in each direction
      if (shadowColor >= 0) {
         // A negative shadowColor disables the outline.
         g.setColor(shadowColor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x, y + 1, anchor);
         g.drawString(text, x, y - 1, anchor);
      }

      g.setColor(textColor);
      g.drawString(text, x, y, anchor);

   }

    /**
     * The lastTextKey parameter shadows the static field; it identifies the text so a new text
     * restarts scrolling. Type 0 wraps text in the box, type 1 scrolls it, and any other type
     * draws a single anchored string.
     */
    public static final void drawItemTextScrolled(Graphics g, String text, int group, int item, int anchor, int textColor, int shadowColor, int lastTextKey) {
      short[] bounds = getBounds(group, item);
      int textHeight;
      switch (getType(group, item)) {
         case 0:
            drawTextInRect(g, text, new Rect(bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3]), textColor, shadowColor );
            break;
         case 1:
            // A new key puts the text back at the top and restarts the delay timer.
            if (TextRenderer.lastTextKey != lastTextKey) {
               scrollOffset = 0;
               TextRenderer.lastTextKey = lastTextKey;
               scrollStartTime = System.currentTimeMillis();
            }

            textHeight = drawScrollingText(g, text, scrollOffset, bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3], anchor, textColor, shadowColor);
            // After the delay, and only when the text is taller than the box, the text moves up
            // one pixel per call: four lines of 12 pixels give 48, which exceeds a 30-pixel box.
            if (System.currentTimeMillis() - scrollStartTime >= scrollDelayMs && textHeight > bounds[3]) {
               --scrollOffset;
            }

            // Once the whole text has passed the top (offset -49 for 48 pixels), it restarts at
            // the box height so it enters again from below.
            if (-scrollOffset > textHeight) {
               scrollOffset = bounds[3];
            }
            break;
         default:
            drawItemText(g, text, group, item, anchor, textColor, shadowColor);
      }

   }

    // the anchor point of a text in bounds (x, y, width, height), less the layout offset when offset is set
    public static final short[] computeTextPos(short[] bounds, int anchor, boolean offset) {
        int x = bounds[0];
        int y = bounds[1];
        // HCENTER wins over RIGHT, and LEFT or no flag leaves x unchanged: bounds (40, 60, 20, 10)
        // with HCENTER|TOP and offset set give (26, 36).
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
            x -= offsetX;
            y -= offsetY;
        }
        return new short[] {(short) x, (short) y};
    }

    public static final void drawTextInRect(Graphics g, String text, Rect rect, int color, int outlineColor) {
        // Lines are wrapped to the rectangle width by Collision.splitLines.
        String[] lines = Collision.splitLines(text, g.getFont(), rect.width);
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 20 is Graphics.TOP|Graphics.LEFT, so each line starts at the rectangle's left
            // edge, one lineHeight below the previous one.
            Collision.drawOutlinedString(g, lines[i], rect.x, rect.y + i * Fonts.lineHeight, 20, color, outlineColor);
        }
        // Resets the clip to a fixed 128 by 160 area from the origin.
        g.setClip(0, 0, 128, 160);
    }

    // draws the wrapped text moved up by -offset inside the box, placed across it by the anchor, and returns its height
    public static final int drawScrollingText(Graphics g, String text, int offset, int x, int y, int width, int height, int anchor, int color, int outlineColor) {
        String[] lines = Collision.splitLines(text, g.getFont(), width);
        // Only the horizontal part of the anchor is used; vertical placement always starts at the
        // box top plus the offset.
        int textX = computeTextPos(new short[] {(short) x, (short) y, (short) width, (short) height}, anchor, false)[0];
        g.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            Collision.drawOutlinedString(g, lines[i], textX, y + offset + i * Fonts.lineHeight,
                    (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP, color, outlineColor);
        }
        g.setClip(0, 0, 128, 160);
        // The caller compares this height with the box height to decide whether to scroll.
        return lines.length * Fonts.lineHeight;
    }
}
