/*
 * Validates photographs and stores them as JPEG files named by photo id in one directory, and
 * reads or deletes them. persist checks the size, decodes the image to confirm it is 640x360, then
 * either re-encodes it in grayscale for black-and-white film or keeps the submitted bytes when
 * they are already JPEG. It writes through a temporary file that is moved into place and returns
 * the SHA-256 hex digest and length of the stored bytes. read applies the same size limit to files
 * read back.
 */
package net.dornerex.veiled.server.photography;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.dornerex.veiled.game.items.photography.FilmState;
import net.dornerex.veiled.game.items.photography.PhotographRepository;

public final class PhotographStore implements PhotographRepository {
    /**
     * 256 * 1024 = 262144 bytes, applied to uploads, to re-encoded output and to files read back.
     */
    public static final int MAX_COMPRESSED_BYTES = 256 * 1024;
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private final Path directory;

    public PhotographStore(Path directory) {
        this.directory = directory;
    }

    @Override
    public StoredPhoto persist(UUID photoId, byte[] submitted, FilmState.Type filmType) throws IOException {
        if (submitted.length == 0 || submitted.length > MAX_COMPRESSED_BYTES) {
            throw new IllegalArgumentException("Photograph upload size is invalid");
        }

        var target = directory.resolve(photoId + ".jpg");
        // An existing file wins: persisting the same id again returns the stored file's hash and
        // length and ignores the new bytes.
        if (Files.exists(target)) {
            var existing = Files.readAllBytes(target);
            return new StoredPhoto(hash(existing), existing.length);
        }

        final BufferedImage decoded;
        try {
            decoded = decode(submitted);
        } catch (IOException invalidImage) {
            throw new IllegalArgumentException("Photograph JPEG could not be decoded", invalidImage);
        }
        byte[] bytes;
        if (filmType == FilmState.Type.BLACK_AND_WHITE) {
            var monochrome = new ByteArrayOutputStream();
            if (!ImageIO.write(grayscale(decoded), "jpg", monochrome)) {
                throw new IOException("JPEG encoder is unavailable");
            }
            bytes = monochrome.toByteArray();
        } else {
            // Colour bytes are stored unchanged, so besides decoding at 640x360 they must be JPEG;
            // a 640x360 PNG passes decode and is rejected here.
            if (!isJpeg(submitted)) {
                throw new IllegalArgumentException("Colour photograph must be a JPEG");
            }
            bytes = submitted.clone();
        }
        // Re-encoding can make the output larger than the upload, so the limit is checked again on
        // the bytes that will be stored.
        if (bytes.length > MAX_COMPRESSED_BYTES) {
            throw new IllegalArgumentException("Stored photograph exceeds size limit");
        }

        Files.createDirectories(directory);
        // The temporary file sits in the target directory so the move stays on one file system and
        // the .jpg never appears partly written when the atomic move is used.
        var temporary = Files.createTempFile(directory, photoId.toString(), ".tmp");
        try {
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target);
            }
        } finally {
            // After a successful move the temporary file no longer exists; this removes it only
            // when the write or the move failed.
            Files.deleteIfExists(temporary);
        }
        return new StoredPhoto(hash(bytes), bytes.length);
    }

    @Override
    public byte[] read(UUID photoId) throws IOException {
        var bytes = Files.readAllBytes(directory.resolve(photoId + ".jpg"));
        if (bytes.length == 0 || bytes.length > MAX_COMPRESSED_BYTES) {
            throw new IOException("Stored photograph has an invalid size");
        }
        return bytes;
    }

    @Override
    public void deleteAll() throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (var paths = Files.walk(directory)) {
            // Reverse order puts children before their parents, so files go before their folders
            // and the directory itself is removed last.
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    public void delete(UUID photoId) throws IOException {
        Files.deleteIfExists(directory.resolve(photoId + ".jpg"));
    }

    private static String hash(byte[] bytes) {
        try {
            // Produces 64 lowercase hex characters for the 32-byte digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static BufferedImage decode(byte[] submitted) throws IOException {
        try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(submitted))) {
            if (input == null) {
                throw new IllegalArgumentException("Photograph image is invalid");
            }
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IllegalArgumentException("Photograph image is invalid");
            }
            var reader = readers.next();
            try {
                // Seek-forward-only with metadata ignored; width and height come from the header,
                // so wrong-sized images are rejected before their pixels are decoded.
                reader.setInput(input, true, true);
                if (reader.getWidth(0) != WIDTH || reader.getHeight(0) != HEIGHT) {
                    throw new IllegalArgumentException("Photograph must be 640x360 pixels");
                }
                var image = reader.read(0);
                if (image == null) {
                    throw new IllegalArgumentException("Photograph image is invalid");
                }
                return image;
            } finally {
                reader.dispose();
            }
        }
    }

    private static boolean isJpeg(byte[] submitted) throws IOException {
        try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(submitted))) {
            var readers = ImageIO.getImageReaders(input);
            // Only the first reader ImageIO offers is checked, and its format name is compared
            // case-insensitively.
            return readers.hasNext() && "jpeg".equalsIgnoreCase(readers.next().getFormatName());
        }
    }

    private static BufferedImage grayscale(BufferedImage source) {
        var grayscale = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                var rgb = source.getRGB(x, y);
                int red = (rgb >>> 16) & 0xff;
                int green = (rgb >>> 8) & 0xff;
                int blue = rgb & 0xff;
                // Luma weighting: pure red (255, 0, 0) gives 0.299 × 255 = 76.245, which rounds to
                // 76 and is written as 0x4C4C4C; any alpha is dropped because the target is
                // TYPE_INT_RGB.
                int gray = (int) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
                grayscale.setRGB(x, y, gray << 16 | gray << 8 | gray);
            }
        }
        return grayscale;
    }
}
