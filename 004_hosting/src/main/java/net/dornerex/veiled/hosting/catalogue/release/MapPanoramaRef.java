package net.dornerex.veiled.hosting.catalogue.release;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

/**
 * A map's panorama: the SHA-256 of its canonical media manifest and the yaw the view opens at.
 * JSON keys are the component names.
 */
public record MapPanoramaRef(String contentDigest, float initialYaw) {
    public MapPanoramaRef {
        PackagePaths.requireHash(contentDigest);
        if (!Float.isFinite(initialYaw)) throw new IllegalArgumentException("Invalid panorama yaw");
    }
}
