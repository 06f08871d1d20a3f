/*
 * One mutable static debug flag, false by default.
 */
package unnamed;

/**
 * Build switches.
 */
public final class GameConfig {
    public static boolean debug = false;
}
