/*
 * Bounds a lobby stability period in milliseconds. valid accepts 1 ms up to MAX_MILLIS (300,000,
 * five minutes), require throws IllegalArgumentException outside that range, and DEFAULT_MILLIS is
 * thirty seconds.
 */
package net.dornerex.veiled.config.model;

public final class LobbyStability {
    public static final long DEFAULT_MILLIS = 30_000L;
    public static final long MAX_MILLIS = 5L * 60L * 1_000L;

    private LobbyStability() {
    }

    public static boolean valid(long millis) {
        return millis > 0L && millis <= MAX_MILLIS;
    }

    public static void require(long millis) {
        if (!valid(millis)) {
            throw new IllegalArgumentException(
                    "Lobby stability period must be between 1 and "
                            + MAX_MILLIS
                            + " ms");
        }
    }
}
