package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet whose parts are drawn through RegionDrawer.
 */
public final class Frame {
    public String imageName;
    // four shorts per part: x, y, width, height in the sheet
    public short[] parts;
    public Image image;

    // layout: image name (UTF, loaded by Collision.loadImage), short part count, then x, y, width, height per part
    public static final Frame readFrame(DataInputStream in) throws IOException {
        Frame frame = new Frame();
        frame.imageName = in.readUTF();
        // Each part takes four shorts, so the part count is multiplied by 4.
        frame.parts = new short[in.readShort() * 4];
        for (int i = 0; i < frame.parts.length; i++) {
            frame.parts[i] = in.readShort();
        }
        return frame;
    }

    public final void setImageLoaded(boolean loaded) {
        image = loaded ? Collision.loadImage(imageName) : null;
    }

    public final void release() {
        image = null;
    }

    public final void draw(Graphics g, int part, int x, int y, int anchor, int transform) {
        if (image == null) {
            // A missing image stays null and is looked up again on every draw.
            setImageLoaded(true);
        }
        // Part i starts at parts[4i].
        part *= 4;
        RegionDrawer.getInstance().drawRegion(g, image, parts[part], parts[part + 1], parts[part + 2], parts[part + 3], x, y, anchor, transform);
    }
}
