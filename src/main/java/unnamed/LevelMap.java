package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The map of a level: two tile layers that MapRenderer draws and the collision type of each tile.
 */
public final class LevelMap {
    private static LevelMap instance;
    public static Frame[] tileSheets;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    // the raw collision byte of the last tile looked up
    public static int lastTileByte;
    // the bytes of the map file
    public static byte[] cache;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    public int layerCount;
    public byte[] layer0;
    public byte[] layer1;
    public byte[] tileData;
    public byte[] layer0Frames;
    public byte[] layer0Sheets;
    public byte[] layer1Frames;
    public byte[] layer1Sheets;

    public static final LevelMap getInstance() {
        if (instance == null) {
            instance = new LevelMap();
        }
        return instance;
    }

    /**
     * Layout: short sheet count and the tile sheets (Frame.readFrame), short level count, then per level an int byte
     * length and the level: short width, short height (in tiles), byte layer count, the floor layer, the wall layer
     * and the collision types (a byte a tile, row by row; -1 is no tile), then for each layer its tile frames
     * (short count, frame and transform bytes a tile) and its frames (short count, sheet and part bytes a frame).
     */
    public final void load(int level, String path) {
        try {
            // The file is read whole once and kept, so later calls parse the cache and ignore
            // path.
            if (cache == null) {
                InputStream in = LevelMap.class.getResourceAsStream(path);
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // read returns -1 at the end of the stream, and a return of 0 also ends the loop.
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                cache = bytes.toByteArray();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
            // Tile sheets are rebuilt on every load, so their images load again on first draw.
            tileSheets = new Frame[in.readShort()];
            for (int i = 0; i < tileSheets.length; i++) {
                tileSheets[i] = Frame.readFrame(in);
            }
            // The level count is skipped; levels are found by their byte lengths.
            in.readShort();
            for (int i = 0; i < level; i++) {
                in.skipBytes(in.readInt());
            }
            // The chosen level's own length is read and dropped.
            in.readInt();
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            pixelWidth = mapWidth * tileWidth;
            pixelHeight = mapHeight * tileHeight;
            layerCount = in.readByte();
            layer0 = read(in, mapWidth * mapHeight);
            layer1 = read(in, mapWidth * mapHeight);
            tileData = read(in, mapWidth * mapHeight);
            layer0Frames = read(in, in.readShort() * 2);
            layer0Sheets = read(in, in.readShort() * 2);
            layer1Frames = read(in, in.readShort() * 2);
            layer1Sheets = read(in, in.readShort() * 2);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    // the collision type of a tile; 0 outside the map
    public final int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return lastTileByte = 0;
        }
        lastTileByte = tileData[row * mapWidth + col];
        // The low 6 bits are the type; lastTileByte keeps the full byte, including the top two
        // bits.
        return lastTileByte & 63;
    }

    // sets the collision type of the tiles under a box (left, top, right, bottom in pixels), or clears them
    public final void markBox(short[] box, int type, boolean set) {
        // Rows and columns are clamped to the map; a box from x 20 to x 40 covers columns 1 and 2
        // of 16-pixel tiles.
        for (int row = Math.max(0, box[1] / tileHeight); row <= box[3] / tileHeight && row < mapHeight; row++) {
            for (int col = Math.max(0, box[0] / tileWidth); col <= box[2] / tileWidth && col < mapWidth; col++) {
                // Clearing writes 0, the same value tileAt gives outside the map.
                tileData[row * mapWidth + col] = (byte) (set ? type : 0);
            }
        }
    }

    // frees the level's layers, and the tile sheets' images too when all is set
    public final void release(boolean all) {
        // The frame and sheet tables of both layers are kept.
        layer0 = layer1 = tileData = null;
        if (all && tileSheets != null) {
            for (int i = 0; i < tileSheets.length; i++) {
                tileSheets[i].release();
            }
        }
    }
}
