package unnamed;

/**
 * Map debug views: hidden draws the collision types in place of the tiles, debugView marks them in the tiles.
 */
public final class MapDebug {
    /**
     * Both views start switched off.
     */
    public static boolean hidden = false;
    public static boolean debugView = false;
}
