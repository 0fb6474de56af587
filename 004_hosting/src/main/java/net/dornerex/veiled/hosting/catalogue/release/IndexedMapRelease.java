package net.dornerex.veiled.hosting.catalogue.release;

import java.util.Objects;

/**
 * A release as a family lists it. expandedBytes is the declared unpacked size, which must be known
 * before a download is budgeted.
 */
public record IndexedMapRelease(
        MapRelease release,
        String versionLabel,
        long publicationSequence,
        boolean preferred,
        long expandedBytes) {
    public IndexedMapRelease {
        Objects.requireNonNull(release);
        MapRelease.requireName(versionLabel);
        if (publicationSequence < 0 || expandedBytes <= 0) throw new IllegalArgumentException("Invalid indexed release");
    }
}
