/*
 * Checks an unpacked panorama directory against a content digest. validate reads manifest.json and
 * requires its bytes to hash to the digest and to equal their canonical re-encoding. It then walks
 * the tree so that only the manifest and the listed face files exist, with no symlinks, and
 * finally checks each face's size, hash and PNG content. validatePng scans the chunk stream with
 * requirePngStructure before any ImageIO reader sees the file.
 */
package net.dornerex.veiled.hosting.catalogue.panorama;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

public final class PanoramaValidator{
    private PanoramaValidator(){}
    public static PanoramaManifest validate(Path root, String digest) throws IOException{
        PackagePaths.requireHash(digest);
        if(Files.isSymbolicLink(root)) throw new IOException("Symlink in panorama");
        Path manifestPath = root.resolve("manifest.json");
        if(!Files.isRegularFile(manifestPath, LinkOption.NOFOLLOW_LINKS) || Files.size(manifestPath) > PanoramaLimits.MAX_MANIFEST_BYTES)
            throw new IOException("Panorama manifest unavailable or oversized");
        byte[] m;
        // Reads one byte past the limit, so a file that grew after the size check still fails
        // decode's limit check.
        try(var input = Files.newInputStream(manifestPath)){ m = input.readNBytes(PanoramaLimits.MAX_MANIFEST_BYTES + 1); }
        PanoramaManifest manifest = PanoramaManifestCodec.decode(m);
        // Hashing the raw bytes ties the directory to its digest, and the re-encoding comparison
        // rejects any other spelling of the same JSON, so one manifest has only one digest.
        if(!PackageHashes.sha256(m).equals(digest) || !Arrays.equals(m, PanoramaManifestCodec.encode(manifest)))
            throw new IOException("Noncanonical panorama manifest or identity mismatch");

        // The total starts at the manifest's own length. Six faces at 8 MiB already reach the 48
        // MiB limit, so adding any manifest bytes on top of them fails.
        long total = m.length; Set<String> expected = new HashSet<>(); expected.add("manifest.json");
        for(PanoramaFace face : manifest.faces()){
            expected.add(face.path()); total = Math.addExact(total, face.bytes());
            if(total > PanoramaLimits.MAX_ASSET_BYTES) throw new IOException("Panorama asset byte limit");
        }
        // Each regular file must remove its path relative to root from the expected set. An
        // unlisted path or a repeated path fails, and whatever is left after the walk is missing.
        try(var entries = Files.walk(root)){
            for(Path entry : (Iterable<Path>) entries::iterator){
                if(Files.isSymbolicLink(entry)) throw new IOException("Symlink in panorama");
                // The root and the faces directory are the only directories allowed; any other
                // directory fails the regular-file test below.
                if(entry.equals(root) || (entry.equals(root.resolve("faces")) && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS))) continue;
                if(!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS) || !expected.remove(PackagePaths.relative(root, entry)))
                    throw new IOException("Unexpected panorama entry");
            }
        }
        if(!expected.isEmpty()) throw new IOException("Missing panorama files");
        for(PanoramaFace face : manifest.faces()){
            Path file = root.resolve(face.path());
            if(Files.size(file) != face.bytes() || !PackageHashes.sha256(file).equals(face.sha256())) throw new IOException("Panorama face integrity mismatch");
            validatePng(file, manifest.edge());
        }
        return manifest;
    }

    /**
     * The decoder confirms the edge twice: once from the header it reports and once from the
     * decoded image.
     */
    public static void validatePng(Path file, int edge) throws IOException{
        requirePngStructure(file, edge);
        try(ImageInputStream input = ImageIO.createImageInputStream(file.toFile())){
            if(input == null) throw new IOException("Cannot open panorama image");
            var readers = ImageIO.getImageReaders(input);
            if(!readers.hasNext()) throw new IOException("No PNG decoder"); ImageReader reader = readers.next();
            try{
                if(!reader.getFormatName().equalsIgnoreCase("png")) throw new IOException("Unexpected image encoding");
                reader.setInput(input, true, true);
                if(reader.getWidth(0) != edge || reader.getHeight(0) != edge) throw new IOException("Panorama dimensions mismatch");
                BufferedImage image = reader.read(0);
                if(image == null) throw new IOException("Panorama decode failed");
                try{
                    if(image.getWidth() != edge || image.getHeight() != edge) throw new IOException("Panorama dimensions mismatch");
                } finally{ image.flush(); }
            } finally{ reader.dispose(); }
        }
    }

    /**
     * Tracks the unread byte count in remaining, so each declared chunk length is checked against
     * what the file can still hold before its data is read.
     */
    private static void requirePngStructure(Path file, int edge) throws IOException{
        long remaining = Files.size(file);
        // signature + IHDR chunk + smallest IDAT chunk + IEND chunk
        if(remaining > PanoramaLimits.MAX_FACE_BYTES || remaining < 8 + 12 + 13 + 12 + 12) throw new IOException("PNG byte limit");
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))){
            // 8-byte PNG file signature
            if(in.readLong() != 0x89504E470D0A1A0AL) throw new IOException("Invalid PNG signature");
            // The flags enforce chunk order: IHDR first and only once, PLTE at most once and
            // before image data, IDAT chunks in one unbroken run, and IEND after them.
            remaining -= 8; boolean seenHeader = false, seenPixels = false, pixelsEnded = false, palette = false;
            byte[] buffer = new byte[64 * 1024];
            String type;
            do{
                if(remaining < 12) throw new IOException("Truncated PNG stream");
                long length = Integer.toUnsignedLong(in.readInt());
                // A chunk needs 12 bytes for its length, type and CRC, so with 100 bytes remaining
                // its data may be at most 88 bytes.
                byte[] typeBytes = in.readNBytes(4); if(typeBytes.length != 4 || length > remaining - 12) throw new IOException("Invalid PNG chunk length");
                type = new String(typeBytes, StandardCharsets.US_ASCII);
                // the reserved bit (case of the third letter) must be clear
                if(!type.matches("[A-Za-z]{4}") || (typeBytes[2] & 0x20) != 0) throw new IOException("Invalid PNG chunk type");
                if(!seenHeader && !type.equals("IHDR")) throw new IOException("Missing PNG header");
                if(Set.of("acTL", "fcTL", "fdAT").contains(type)) throw new IOException("Animated PNG is unsupported");
                CRC32 crc = new CRC32(); crc.update(typeBytes);
                if(type.equals("IHDR")){
                    if(seenHeader || length != 13) throw new IOException("Invalid PNG header");
                    byte[] header = in.readNBytes(13); if(header.length != 13) throw new EOFException(); crc.update(header);
                    var b = ByteBuffer.wrap(header);
                    // width, height, 8-bit depth, RGB or RGBA, default compression/filter, no interlace
                    if(b.getInt() != edge || b.getInt() != edge || b.get() != 8 || !Set.of((byte)2,(byte)6).contains(b.get()) || b.get() != 0 || b.get() != 0 || b.get() != 0)
                        throw new IOException("Unsupported PNG dimensions or encoding");
                    seenHeader = true;
                } else {
                    // Any other chunk after an IDAT closes the run, so a later IDAT is rejected.
                    if(type.equals("IDAT")){ if(pixelsEnded) throw new IOException("Noncontiguous PNG image data"); seenPixels = true; }
                    else if(seenPixels) pixelsEnded = true;
                    // A palette holds 1 to 256 RGB triples, hence a multiple of 3 up to 768 bytes.
                    if(type.equals("PLTE")){ if(palette || seenPixels || length == 0 || length > 768 || length % 3 != 0) throw new IOException("Invalid PNG palette"); palette = true; }
                    // an uppercase first letter marks a critical chunk
                    else if((typeBytes[0] & 0x20) == 0 && !type.equals("IDAT") && !type.equals("IEND")) throw new IOException("Unknown critical PNG chunk");
                    // remaining equal to 12 means this empty IEND chunk ends the file exactly.
                    if(type.equals("IEND") && (!seenPixels || length != 0 || remaining != 12)) throw new IOException("Invalid PNG end or trailing data");
                    // Streams data through the 64 KiB buffer into the CRC, so even an 8 MiB chunk
                    // is never held whole.
                    for(long left = length; left > 0;){
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if(read < 0) throw new EOFException(); crc.update(buffer, 0, read); left -= read;
                    }
                }
                if(Integer.toUnsignedLong(in.readInt()) != crc.getValue()) throw new IOException("PNG chunk CRC mismatch");
                remaining -= length + 12;
            } while(!type.equals("IEND"));
            // Checks the live stream as well, in case the file grew after its size was read.
            if(in.read() != -1) throw new IOException("Trailing PNG data");
        }
    }
}
