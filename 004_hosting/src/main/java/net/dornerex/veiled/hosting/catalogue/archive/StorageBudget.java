/*
 * Computes and checks the disk space a package operation needs; require throws
 * InsufficientStorageException, an IOException, when usable space falls short.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

import java.io.IOException;

public final class StorageBudget {
    /**
     * A 64 MiB margin kept free beyond the expanded package.
     */
    public static final long RESERVE_BYTES = 64L << 20;

    private StorageBudget() {}

    /**
     * Archive, expanded and reserve bytes are added with overflow checks; an expanded size of zero
     * is refused.
     */
    public static long requiredBeforeDownload(long archiveBytes, long expandedBytes, long reserveBytes) {
        if (archiveBytes < 0 || expandedBytes <= 0 || reserveBytes < 0) {
            throw new IllegalArgumentException("Unknown or negative storage budget");
        }
        return Math.addExact(Math.addExact(archiveBytes, expandedBytes), reserveBytes);
    }

    public static void require(long usable, long required) throws InsufficientStorageException {
        if (usable < required) throw new InsufficientStorageException();
    }

    public static final class InsufficientStorageException extends IOException {
        public InsufficientStorageException() {
            super("Insufficient storage for the complete operation");
        }
    }
}
