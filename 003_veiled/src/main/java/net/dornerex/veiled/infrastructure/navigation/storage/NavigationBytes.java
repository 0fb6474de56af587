/*
 * Holds one encoded navigation artifact whose memory is charged against a NavigationAdmission
 * reservation for as long as the bytes are held. Bytes enter in one of three ways: by copying an
 * array, by reading a file, or through a Buffer that an encoder fills and then seals. Sealing and
 * move hand the same array and reservation to a new owner and clear the old one, so the
 * reservation is released once, by closing the current owner. Owners can hash the content, check
 * the trailing SHA-256 checksum, stream the payload before it, or write it to a file.
 */
package net.dornerex.veiled.infrastructure.navigation.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;

/**
 * Owns encoded navigation artifact bytes accepted through bounded admission.
 *
 * <p>The admission reservation transfers by move.
 */
public final class NavigationBytes implements AutoCloseable {
    private byte[] bytes;
    /**
     * Lowercase hex SHA-256 of the whole array, computed lazily by hash and carried across move.
     */
    private String hash;
    private NavigationAdmission.Reservation reservation;

    private NavigationBytes(byte[] bytes, NavigationAdmission.Reservation reservation) {
        this.bytes = bytes;
        this.reservation = reservation;
    }

    public static NavigationBytes copyOf(byte[] bytes, NavigationAdmission admission, Runnable evictOptional)
            throws IOException {
        // try-with-resources closes the buffer even on success, but seal has already cleared it,
        // so that close does nothing; if copy throws, the close releases the reservation.
        try (var buffer = allocate(bytes.length, admission, evictOptional)) {
            buffer.copy(0, bytes);
            return buffer.seal();
        }
    }

    /**
     * Reads one encoded artifact, enforcing a fixed 64 MiB artifact bound.
     */
    public static NavigationBytes read(Path path, NavigationAdmission admission, Runnable evictOptional)
            throws IOException {
        return read(path, admission, evictOptional, () -> {});
    }

    static NavigationBytes read(
            Path path,
            NavigationAdmission admission,
            Runnable evictOptional,
            Runnable checkpoint) throws IOException {
        // The first checkpoint runs before the file is opened, so cancellation can stop the read
        // before any admission is taken.
        checkpoint.run();
        Buffer buffer = null;
        try {
            try (var file = FileChannel.open(path)) {
                long length = file.size();
                // The size is checked before reserving, so an oversized file never claims
                // admission; a zero-length file passes here and is rejected by allocate.
                if (length > 67108864L) {
                    throw new InvalidNavigationArtifactException("Navigation file exceeds size limit");
                }
                buffer = allocate((int) length, admission, evictOptional);
                var input = new CancellationInputStream(Channels.newInputStream(file), checkpoint);
                // Reading exactly length bytes and then seeing end of stream shows the file
                // neither shrank nor grew after its size was taken; for example, a 1000-byte file
                // that grows to 1200 yields a 1001st byte and fails.
                if (input.readNBytes(buffer.bytes, 0, buffer.bytes.length) != length || input.read() != -1) {
                    throw new IOException("Navigation file size changed during read");
                }
            }
            // Seal moves the reservation into the result, so the finally block's close only
            // releases it when an exception skipped sealing.
            return buffer.seal();
        } finally {
            if (buffer != null) {
                buffer.close();
            }
        }
    }

    /**
     * Reserves exact space for one encoded navigation artifact before its bytes are produced.
     */
    public static Buffer allocate(int length, NavigationAdmission admission, Runnable evictOptional)
            throws IOException {
        // Zero, negative and over-64 MiB lengths are refused before any reservation is made.
        if (length <= 0 || length > 67108864) {
            throw new InvalidNavigationArtifactException("Invalid navigation artifact length");
        }
        var reservation = admission.reserve(NavigationAdmission.Kind.ENCODED, length, evictOptional);
        // If the array allocation fails, for example with OutOfMemoryError, the reservation is
        // closed before rethrowing, so admission is not held without bytes.
        try {
            return new Buffer(new byte[length], reservation);
        } catch (Throwable failure) {
            reservation.close();
            throw failure;
        }
    }

    public int length() {
        return bytes.length;
    }

    public String hash() {
        return hash(() -> {});
    }

    String hash(Runnable checkpoint) {
        // Computed once; later calls return the cached string without rehashing.
        if (hash == null) {
            hash = HexFormat.of().formatHex(digest(bytes, bytes.length, checkpoint));
        }
        return hash;
    }

    boolean checksumMatches(Runnable checkpoint) {
        // The last 32 bytes are expected to hold a SHA-256 of everything before them; for a
        // 100-byte artifact, bytes 0 to 67 are hashed and compared with bytes 68 to 99. Artifacts
        // of 32 bytes or fewer never match.
        int length = bytes.length - 32;
        return length > 0 && MessageDigest.isEqual(digest(bytes, length, checkpoint), copy(length, 32));
    }

    ByteArrayInputStream payload() {
        // Excludes the 32-byte trailing checksum that checksumMatches verifies.
        return new ByteArrayInputStream(bytes, 0, bytes.length - 32);
    }

    public byte[] copy(int offset, int length) {
        // Throws IndexOutOfBoundsException when the range leaves the array; the result is a fresh
        // array.
        Objects.checkFromIndexSize(offset, length, bytes.length);
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public void write(Path path) throws IOException {
        // Creates or truncates the target, so a shorter artifact leaves no old tail bytes behind.
        try (var file = FileChannel.open(
                path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            var source = ByteBuffer.wrap(bytes).asReadOnlyBuffer();
            // FileChannel.write may write only part of the buffer, so it loops until nothing
            // remains; the read-only view leaves the array untouched.
            while (source.hasRemaining()) {
                file.write(source);
            }
        }
    }

    static byte[] digest(byte[] bytes, int length) {
        return digest(bytes, length, () -> {});
    }

    private static byte[] digest(byte[] bytes, int length, Runnable checkpoint) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // Hashes in 64 KiB chunks, with a checkpoint before each chunk and one before
            // finishing; 150000 bytes give chunks of 65536, 65536 and 18928 bytes and four
            // checkpoint runs.
            for (int offset = 0; offset < length; offset += 64 * 1024) {
                checkpoint.run();
                digest.update(bytes, offset, Math.min(length - offset, 64 * 1024));
            }
            checkpoint.run();
            return digest.digest();
        } catch (NoSuchAlgorithmException failure) {
            // SHA-256 is required on every Java platform, so a missing algorithm is treated as an
            // internal error.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Transfers the array, reservation and cached hash to a new instance and empties this one, so
     * closing this instance afterwards releases nothing; a second move, or a move after close,
     * throws.
     */
    NavigationBytes move() {
        if (reservation == null) {
            throw new IllegalStateException("Navigation bytes already released");
        }
        var moved = new NavigationBytes(bytes, reservation);
        moved.hash = hash;
        bytes = null;
        reservation = null;
        return moved;
    }

    @Override
    public void close() {
        // Repeated calls are harmless because the reservation field is nulled after its single
        // close.
        bytes = null;
        if (reservation != null) {
            reservation.close();
        }
        reservation = null;
    }

    /**
     * Mutable reserved storage for construction-time encoders; no partial result escapes {@link #seal()}.
     */
    public static final class Buffer implements AutoCloseable {
        /**
         * Filled in place by the encoder and handed over unchanged by seal.
         */
        private byte[] bytes;
        private NavigationAdmission.Reservation reservation;

        private Buffer(byte[] bytes, NavigationAdmission.Reservation reservation) {
            this.bytes = bytes;
            this.reservation = reservation;
        }

        public void copy(int offset, byte[] fragment) {
            // An out-of-range offset makes System.arraycopy throw before copying anything, so the
            // buffer is left as it was.
            System.arraycopy(fragment, 0, bytes, offset, fragment.length);
        }

        /**
         * Compares fragment with the same-length range starting at offset; a range past the end
         * throws rather than returning false.
         */
        public boolean matches(int offset, byte[] fragment) {
            return Arrays.equals(
                    bytes,
                    offset,
                    offset + fragment.length,
                    fragment,
                    0,
                    fragment.length
            );
        }

        /**
         * Ownership passes to the returned NavigationBytes; after that, close does nothing and a
         * second seal throws.
         */
        public NavigationBytes seal() {
            if (reservation == null) {
                throw new IllegalStateException("Navigation buffer already released");
            }
            var encoded = new NavigationBytes(bytes, reservation);
            bytes = null;
            reservation = null;
            return encoded;
        }

        @Override
        public void close() {
            // Releases the reservation only when seal has not already taken it.
            if (reservation != null) {
                reservation.close();
            }
            bytes = null;
            reservation = null;
        }
    }
}
