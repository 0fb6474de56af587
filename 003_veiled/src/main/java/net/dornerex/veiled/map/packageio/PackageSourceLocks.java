/*
 * Manages locks on package lock files. Shared locks are pinned once per normalized path and
 * counted across callers in this JVM, while the exclusive lock fails with PackageInUseException
 * whenever any other lock is held. All access to the pin map happens under the class monitor.
 */
package net.dornerex.veiled.map.packageio;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

final class PackageSourceLocks {
    // One shared lock per file, reference-counted across users in this process.
    private static final Map<Path, Pin> PINS = new HashMap<>();
    private static final class Pin {
        final FileChannel channel; final FileLock lock; int users = 1;
        Pin(FileChannel channel, FileLock lock) { this.channel = channel; this.lock = lock; }
    }
    private PackageSourceLocks() {}

    /**
     * A JVM cannot hold two overlapping locks on one file, because a second tryLock throws
     * OverlappingFileLockException. Later callers therefore share the existing pin and only
     * increment its count.
     */
    static synchronized Closeable acquire(Path file) throws IOException {
        Path key = file.toAbsolutePath().normalize();
        Pin pin = PINS.get(key);
        if (pin == null) {
            Files.createDirectories(key.getParent());
            FileChannel channel = FileChannel.open(key, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            try {
                // A shared lock over the whole file returns null when another process holds it
                // exclusively. An exclusive lock held in this JVM throws instead, and the catch
                // closes the channel before rethrowing.
                FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
                if (lock == null) throw new IOException("Package is being removed");
                pin = new Pin(channel, lock); PINS.put(key, pin);
            } catch (IOException | RuntimeException exception) { channel.close(); throw exception; }
        } else pin.users++;
        // The pin is captured in its own variable so the returned handle releases exactly this
        // pin.
        Pin retained = pin;
        return new Closeable() {
            private boolean closed;
            @Override public void close() throws IOException {
                synchronized (PackageSourceLocks.class) {
                    // The closed flag makes close idempotent, so a second close cannot decrement
                    // the count twice.
                    if (closed) return; closed = true;
                    if (--retained.users == 0) {
                        // Removal is conditional on the map still holding this same pin.
                        PackageSourceLocks.PINS.remove(key, retained);
                        // The finally block closes the channel even if releasing the lock fails.
                        try { retained.lock.release(); } finally { retained.channel.close(); }
                    }
                }
            }
        };
    }

    /**
     * Takes a non-shared lock. tryLock returns null when another process holds the file and throws
     * when this JVM holds a shared pin, and both cases become PackageInUseException. On success
     * the caller owns the channel, and closing it releases the lock.
     */
    static FileChannel exclusive(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            if (channel.tryLock() == null) throw new PackageInUseException();
            return channel;
        } catch (OverlappingFileLockException exception) { channel.close(); throw new PackageInUseException(); }
        catch (IOException | RuntimeException exception) { channel.close(); throw exception; }
    }
}
