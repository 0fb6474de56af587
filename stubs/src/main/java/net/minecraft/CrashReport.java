// Stand-in for Minecraft's CrashReport (host game, not served by any registry); written from this mod's callers.
package net.minecraft;

/** What crashed the game, and where. */
public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }
}
