/*
 * Holds the recap wire constants and the shared checks that the payload constructors in this
 * package call.
 */
package net.dornerex.veiled.network.recap;

import net.dornerex.veiled.presentation.recap.model.RecapLimits;

public final class RecapProtocol {
    public static final int SCHEMA_VERSION = 4;
    public static final RecapLimits LIMITS =
            new RecapLimits(512, 24_576, 12_582_912, 50_000, 50_000, 12);
    public static final int MAX_STRING_BYTES = 16_384;
    public static final int MAX_PLAYERS = 256;

    private RecapProtocol() {}

    /**
     * Zero is allowed; only negative revisions throw.
     */
    static void revision(long revision) {
        if (revision < 0) throw new IllegalArgumentException("Invalid recap revision");
    }

    /**
     * Requires exactly 64 lowercase hex characters; uppercase letters or null throw.
     */
    static void hash(String hash) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid recap hash");
        }
    }
}
