package unnamed;

/**
 * Play settings.
 */
public final class Settings {
    // moves at a third of the speed
    public static boolean slowMode = false;
    /**
     * Off by default; no shown code sets it, so the tests run with it off.
     */
    public static boolean showIntro = false;
}
