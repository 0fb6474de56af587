/*
 * Caps applied to package archives and their contents; every cap must be positive.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

public record PackageLimits(
        int maximumFiles,
        long maximumArchiveBytes,
        long maximumExpandedBytes,
        long maximumFileBytes,
        int maximumJsonBytes) {

    /**
     * 100,000 files, a 4 GiB archive, 16 GiB expanded, 512 MiB per file and 32 MiB per JSON
     * document; PackageManifest checks inventories against these fixed values.
     */
    public static final PackageLimits DEFAULT =
            new PackageLimits(100_000, 4L << 30, 16L << 30, 512L << 20, 32 << 20);

    public PackageLimits {
        if (maximumFiles <= 0
                || maximumArchiveBytes <= 0
                || maximumExpandedBytes <= 0
                || maximumFileBytes <= 0
                || maximumJsonBytes <= 0) {
            throw new IllegalArgumentException("Invalid package limits");
        }
    }
}
