/*
 * Pairs a release's panorama reference with its manifest package file, accepting only a manifest
 * stored under that reference's content digest, hashing to the same digest, and sized from 1 byte
 * to the manifest limit.
 */
package net.dornerex.veiled.hosting.catalogue.panorama;

import java.util.Objects;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;

public record PanoramaDescriptor(MapPanoramaRef reference, PackageFile manifest){
    public PanoramaDescriptor{
        Objects.requireNonNull(reference); Objects.requireNonNull(manifest);
        if(!manifest.path().equals("payload/media/panoramas/"+reference.contentDigest()+"/manifest.json") || !manifest.sha256().equals(reference.contentDigest()) ||
                manifest.bytes()<=0 || manifest.bytes()>PanoramaLimits.MAX_MANIFEST_BYTES) throw new IllegalArgumentException("Invalid panorama descriptor");
    }
    /**
     * The same directory prefix the constructor requires of the manifest path, ending in a slash.
     */
    public String root(){ return "payload/media/panoramas/"+reference.contentDigest()+"/"; }
}
