/*
 * One inventory entry: a canonical path, a 64-character lowercase hex digest and a non-negative
 * size.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

public record PackageFile(String path, long bytes, String sha256) {
    public PackageFile {
        PackagePaths.requireCanonical(path);
        PackagePaths.requireHash(sha256);
        if (bytes < 0) throw new IllegalArgumentException("Invalid file size");
    }
}
