/*
 * One manifest face entry, valid only when its id is in the face order, its path is faces/ plus
 * the lowercased id plus .png (PX gives faces/px.png), its hash passes the package check, and its
 * size is from 1 byte to the face limit.
 */
package net.dornerex.veiled.hosting.catalogue.panorama;

import java.util.Locale;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

public record PanoramaFace(String id, String path, long bytes, String sha256){
    public PanoramaFace{ PackagePaths.requireHash(sha256); if(!PanoramaManifest.FACE_ORDER.contains(id) || !path.equals("faces/"+id.toLowerCase(Locale.ROOT)+".png") || bytes<=0 || bytes>PanoramaLimits.MAX_FACE_BYTES)
        throw new IllegalArgumentException("Invalid panorama face"); }
}
