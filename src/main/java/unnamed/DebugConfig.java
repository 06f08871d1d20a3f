/*
 * Static debug switches plus an activation counter: check prints whenever its condition fails,
 * even with enabled false, while log, and so countActivation's message, prints only when enabled
 * is true.
 */
package unnamed;

/**
 * Debug switches and messages.
 */
public final class DebugConfig {
    public static boolean enabled = false;
    public static boolean logKeys = false;
    public static int activeActorCount;

    // prints the message when the condition does not hold
    public static final void check(boolean condition, String message) {
        if (!condition) {
            System.out.println("CHECK FAILED: " + message);
        }
    }

    public static final void log(String message) {
        if (enabled) {
            System.out.println(message);
        }
    }

    public static final void countActivation() {
        // Counts even when logging is off.
        activeActorCount++;
        log(" ++ _active_actors_count " + activeActorCount);
    }
}
