/*
 * Lazily created singleton that draws part of an image with Graphics.drawRegion, mapping the
 * game's 0..7 transform index through transformOrder, trimming the source rectangle to the image
 * and clipping to MapRenderer's view size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RegionDrawer {
  public static RegionDrawer instance;
  // Maps the game's transform index to the value passed to Graphics.drawRegion
  public static final int[] transformOrder = {
      Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
      Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270
  };

  public static final RegionDrawer getInstance() {
    if(instance == null) {
      instance = new RegionDrawer();
    }
    return instance;
  }

  private RegionDrawer() {
  }

  /**
   * Negative x or y is raised to 0; a region running past the right or bottom edge is cut to end
   * there, so x 20 with width 40 on a 50-wide image becomes width 30.
   */
  public final void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int destX, int destY, int anchor, int transform) {
    transform = transformOrder[transform];
    if(x < 0) {
      x = 0;
    }
    if(y < 0) {
      y = 0;
    }
    if(x + width > image.getWidth()) {
      width = width - (x + width - image.getWidth());
    }
    if(y + height > image.getHeight()) {
      height = height - (y + height - image.getHeight());
    }
    g.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
    g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
  }
}
