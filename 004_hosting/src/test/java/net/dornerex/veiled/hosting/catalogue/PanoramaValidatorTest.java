/*
 * Writes a panorama folder of six PNG faces and a manifest encoded by PanoramaManifestCodec. It
 * then checks that PanoramaValidator accepts the folder only against that manifest's own SHA-256,
 * and refuses an extra file, re-spaced manifest bytes, a replaced face, faces of the wrong edge
 * and a manifest with the same face six times. writePanorama is the shared setup: it records each
 * face's size and hash right after writing it, so any later edit leaves that file disagreeing with
 * the manifest.
 */
package net.dornerex.veiled.hosting.catalogue;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaFace;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifest;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifestCodec;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaValidator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A panorama folder as packages and the media endpoint carry it. */
class PanoramaValidatorTest {
    @TempDir
    Path root;

    /** Writes six 1024 px faces and the canonical manifest; returns the manifest's digest. */
    private String writePanorama(int edge) throws IOException {
        Files.createDirectories(root.resolve("faces"));
        var faces = new ArrayList<PanoramaFace>();
        for (var id : PanoramaManifest.FACE_ORDER) {
            // Lowercasing with Locale.ROOT keeps the file names the same whatever the default
            // locale's case rules are.
            var path = "faces/" + id.toLowerCase(Locale.ROOT) + ".png";
            ImageIO.write(new BufferedImage(edge, edge, BufferedImage.TYPE_INT_RGB), "png", root.resolve(path).toFile());
            var file = root.resolve(path);
            faces.add(new PanoramaFace(id, path, Files.size(file), PackageHashes.sha256(file)));
        }
        // The manifest always declares an edge of 1024, whatever edge the faces were drawn at.
        var bytes = PanoramaManifestCodec.encode(new PanoramaManifest(PanoramaManifest.FORMAT, PanoramaManifest.ENCODING,
                PanoramaManifest.CONVENTION, 1024, faces));
        Files.write(root.resolve("manifest.json"), bytes);
        return PackageHashes.sha256(bytes);
    }

    @Test
    void canonicalPanoramaValidatesAndDeviationsDoNot() throws IOException {
        var digest = writePanorama(1024);
        assertEquals(6, PanoramaValidator.validate(root, digest).faces().size());
        // Any digest other than the manifest's own is refused, even though the folder is otherwise
        // intact.
        assertThrows(IOException.class, () -> PanoramaValidator.validate(root, "f".repeat(64)));

        // A file the manifest does not list is enough to fail validation, and removing it restores
        // a valid folder.
        Files.write(root.resolve("notes.txt"), new byte[] {1});
        assertThrows(IOException.class, () -> PanoramaValidator.validate(root, digest));
        Files.delete(root.resolve("notes.txt"));

        // Same content, other bytes: not the canonical encoding.
        var manifest = Files.readString(root.resolve("manifest.json"));
        // Adding a space after each "{" keeps the JSON content but changes its bytes and hash.
        // validate is given that new hash and still fails, so only the codec's canonical bytes are
        // accepted.
        Files.writeString(root.resolve("manifest.json"), manifest.replace("{", "{ "));
        var spaced = PackageHashes.sha256(root.resolve("manifest.json"));
        assertThrows(IOException.class, () -> PanoramaValidator.validate(root, spaced));
        Files.writeString(root.resolve("manifest.json"), manifest);

        // A face replaced after the manifest was written.
        ImageIO.write(new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB), "png", root.resolve("faces/px.png").toFile());
        // The face's recorded size and hash came from the earlier RGB file, which the ARGB image
        // has overwritten.
        assertThrows(IOException.class, () -> PanoramaValidator.validate(root, digest));
    }

    @Test
    void facesMustBeSquarePngsAtTheFixedEdge() throws IOException {
        writePanorama(512);
        // The face is a valid PNG but 512 pixels on each side, so checking it against an edge of
        // 1024 fails.
        assertThrows(IOException.class, () -> PanoramaValidator.validatePng(root.resolve("faces/px.png"), 1024));
        // Six copies of one PX face, instead of one face for each id, make the manifest
        // constructor throw before any file is read.
        var face = new PanoramaFace("PX", "faces/px.png", 10, "0".repeat(64));
        assertThrows(IllegalArgumentException.class, () -> new PanoramaManifest(PanoramaManifest.FORMAT,
                PanoramaManifest.ENCODING, PanoramaManifest.CONVENTION, 1024, List.of(face, face, face, face, face, face)));
    }
}
