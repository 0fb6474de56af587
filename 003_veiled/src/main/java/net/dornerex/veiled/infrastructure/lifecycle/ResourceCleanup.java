/*
 * Closes a resource after an earlier failure, attaching any close error as suppressed so the
 * original failure stays primary.
 */
package net.dornerex.veiled.infrastructure.lifecycle;

public final class ResourceCleanup {
    private ResourceCleanup() {}

    public static void closeAfterFailure(AutoCloseable resource, Throwable failure) {
        try {
            resource.close();
        } catch (Exception | LinkageError cleanup) {
            if (cleanup != failure) {
                failure.addSuppressed(cleanup);
            }
        }
    }

}
