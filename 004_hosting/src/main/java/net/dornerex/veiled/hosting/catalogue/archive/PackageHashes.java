package net.dornerex.veiled.hosting.catalogue.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 digests as lowercase hex, the form PackagePaths.requireHash accepts.
 */
public final class PackageHashes {
    private PackageHashes() {}

    /** Called before each chunk is read, so a caller can cancel or time out a long read. */
    @FunctionalInterface
    public interface Checkpoint {
        void check() throws IOException;
    }

    public record Content(long byteLength, String sha256) {}

    public static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 unavailable", missing);
        }
    }

    public static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(sha256Digest().digest(bytes));
    }

    public static String sha256(Path file) throws IOException {
        try (var input = Files.newInputStream(file)) {
            return inspect(input, () -> {}).sha256();
        }
    }

    /** Reads the stream to its end, counting bytes and hashing them. */
    public static Content inspect(InputStream input, Checkpoint checkpoint) throws IOException {
        var digest = sha256Digest();
        var buffer = new byte[65536];
        long length = 0;
        while (true) {
            checkpoint.check();
            int read = input.read(buffer);
            if (read < 0) break;
            digest.update(buffer, 0, read);
            length += read;
        }
        return new Content(length, HexFormat.of().formatHex(digest.digest()));
    }
}
