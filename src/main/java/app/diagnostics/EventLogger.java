/*
 * Static logging hooks that take a tag and message for errors, warnings and events.
 */
package app.diagnostics;

public abstract class EventLogger {
    public static void logError(String tag, String messages) {
    }

    public static void logWarning(String tag, String messages) {
    }

    public static void logEvent(String tag, String messages) {
    }
}
