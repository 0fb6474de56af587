/*
 * Owns an outbox directory guarded by an exclusive owner.lock file and keeps running totals of
 * envelope items, envelope bytes and all physical bytes. open must obtain the lock before
 * available reports true, and the maintenance code relies on that flag. account rebuilds the
 * totals over several budgeted calls, while published, retired, removedFile and writeState adjust
 * them as files change. Every write goes through writeAtomic: the bytes are staged in a pending
 * temporary file, forced, renamed onto the target, and then the directory is forced.
 */
package net.dornerex.veiled.telemetry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.LongSupplier;

final class TelemetrySpoolStore implements AutoCloseable {

    /**
     * Hook run at the start of every forceDirectory call, even when the real directory force is
     * disabled.
     */
    interface DirectoryForce {
        void run() throws IOException;
    }

    // The entry has been atomically published before the directory force failed.
    static final class PublishedButNotForced extends IOException {
        PublishedButNotForced(IOException cause) {
            super(cause);
        }
    }

    private final Path directory;
    private final DirectoryForce directoryForce;
    private final Runnable closeFailure;
    private int items;
    private long bytes;
    /**
     * Counts every regular file in the directory, including lock, state and temporary files,
     * whereas bytes counts only .env envelopes.
     */
    private long physicalBytes;
    /**
     * Set by account on a non-regular entry, an envelope name that does not decode, or a file name
     * it does not recognise.
     */
    private boolean unfamiliar;
    private DirectoryStream<Path> accountingStream;
    private Iterator<Path> accountingIterator;
    private FileChannel lockChannel;
    private FileLock lock;
    private boolean directoryForceSupported = true;

    TelemetrySpoolStore(Path directory, DirectoryForce directoryForce, Runnable closeFailure) {
        this.directory = directory;
        this.directoryForce = directoryForce;
        this.closeFailure = closeFailure;
    }

    void open() throws IOException {
        Files.createDirectories(directory);
        // The check after createDirectories rejects a symbolic link at the outbox path itself.
        if (Files.isSymbolicLink(directory)) throw new IOException("Symlink outbox");
        lockChannel = FileChannel.open(directory.resolve("owner.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        try {
            // tryLock returns null when another process holds the lock, which also leaves the
            // store unavailable.
            lock = lockChannel.tryLock();
        } catch (OverlappingFileLockException alreadyOwned) {
            // The lock is already held within this process; the store stays unavailable.
        }
    }

    boolean available() {
        return lock != null;
    }

    boolean directoryForceSupported() {
        return directoryForceSupported;
    }

    void disableDirectoryForce() {
        directoryForceSupported = false;
    }

    int items() {
        return items;
    }

    long bytes() {
        return bytes;
    }

    void published(long size) {
        // The item count stops at Integer.MAX_VALUE and the byte totals stop at Long.MAX_VALUE
        // instead of wrapping.
        if (items < Integer.MAX_VALUE) items++;
        bytes = add(bytes, size);
        physicalBytes = add(physicalBytes, size);
    }

    void retired(long size) {
        // Decrements stop at zero; bytes of 100 minus a size of 150 gives 0, not a negative total.
        items = Math.max(0, items - 1);
        bytes = Math.max(0, bytes - size);
        removedFile(size);
    }

    long physicalBytes() {
        return physicalBytes;
    }

    boolean unfamiliar() {
        return unfamiliar;
    }

    void removedFile(long size) {
        physicalBytes = Math.max(0, physicalBytes - size);
    }

    /**
     * Returns true only once the listing is exhausted; until then the totals are partial and the
     * same stream resumes on the next call. The totals are zeroed only when a new listing begins.
     */
    boolean account(DurableTransport.MaintenanceBudget budget, LongSupplier nanos) throws IOException {
        if (accountingIterator == null) {
            accountingStream = Files.newDirectoryStream(directory);
            accountingIterator = accountingStream.iterator();
            items = 0;
            bytes = 0;
            physicalBytes = 0;
            unfamiliar = false;
        }
        long start = nanos.getAsLong();
        for (int examined = 0; examined < budget.entries()
                && accountingIterator.hasNext()
                && (examined <= 0 || nanos.getAsLong() - start < budget.nanos()); examined++) {
            Path path = accountingIterator.next();
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(path, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException moved) {
                // An entry removed between listing and reading is simply not counted.
                continue;
            }
            if (!attributes.isRegularFile()) {
                unfamiliar = true;
                continue;
            }
            String name = path.getFileName().toString();
            if (name.endsWith(".env")) {
                published(attributes.size());
                try {
                    // The envelope is counted in items and bytes even when its name does not
                    // decode.
                    unfamiliar |= SpoolNameCodec.decode(path) == null;
                } catch (IllegalArgumentException | ArithmeticException invalid) {
                    unfamiliar = true;
                }
            } else {
                physicalBytes = add(physicalBytes, attributes.size());
                unfamiliar |= !(name.equals("owner.lock") || name.equals("state.properties")
                        || name.equals("state.quarantine") || isTemporary(path));
            }
        }
        if (accountingIterator.hasNext()) return false;
        closeAccounting();
        return true;
    }

    void closeAccounting() throws IOException {
        try {
            if (accountingStream != null) accountingStream.close();
        } finally {
            accountingStream = null;
            accountingIterator = null;
        }
    }

    /**
     * Saturating addition; a total of Long.MAX_VALUE - 10 plus a size of 20 yields Long.MAX_VALUE.
     */
    private static long add(long total, long size) {
        return size > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + size;
    }

    static boolean isTemporary(Path path) {
        return path.getFileName().toString().matches("pending-[0-9]+\\.tmp");
    }

    void quarantineState() throws IOException {
        Path source = directory.resolve("state.properties");
        Path destination = directory.resolve("state.quarantine");
        // An earlier quarantined state is never overwritten; the move is refused and the older
        // file stays in place.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Existing quarantined state requires operator recovery");
        }
        Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        forceDirectory();
    }

    Properties readState() throws IOException {
        Path path = directory.resolve("state.properties");
        Properties state = new Properties();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return state;
        // Non-regular files, and files over 4096 bytes, are rejected before loading.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 4096) {
            throw new IOException("Invalid state");
        }
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            state.load(input);
        }
        return state;
    }

    void writeState(Properties state) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        state.store(output, null);
        Path target = directory.resolve("state.properties");
        long previousSize;
        try {
            BasicFileAttributes attributes = Files.readAttributes(target, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            // previousSize is what replacePhysicalSize subtracts; a missing or non-regular target
            // counts as 0.
            previousSize = attributes.isRegularFile() ? attributes.size() : 0;
        } catch (NoSuchFileException missing) {
            previousSize = 0;
        }
        try {
            writeAtomic(target, output.toByteArray());
        } catch (PublishedButNotForced failure) {
            replacePhysicalSize(previousSize, output.size());
            throw failure;
        }
        replacePhysicalSize(previousSize, output.size());
    }

    private void replacePhysicalSize(long previousSize, long size) {
        removedFile(previousSize);
        physicalBytes = add(physicalBytes, size);
    }

    void writeAtomic(Path target, byte[] bytes) throws IOException {
        // An existing .env target fails before any temporary file is made, while other targets
        // such as the state file are replaced through REPLACE_EXISTING.
        if (target.getFileName().toString().endsWith(".env")
                && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAlreadyExistsException(target.toString());
        }
        Path temporary = Files.createTempFile(directory, "pending-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // The contents are forced before the rename, so the target name only appears once
                // its data has been flushed.
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            try {
                forceDirectory();
            } catch (IOException failure) {
                throw new PublishedButNotForced(failure);
            }
        } catch (Throwable original) {
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException failure) {
                try {
                    physicalBytes = add(physicalBytes, Files.size(temporary));
                } catch (IOException attributesFailure) {
                    failure.addSuppressed(attributesFailure);
                }
                throw failure;
            }
            throw original;
        }
        // After the move the temporary name no longer exists, so this delete finds nothing; a
        // failure gets the same leftover accounting.
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException failure) {
            try {
                physicalBytes = add(physicalBytes, Files.size(temporary));
            } catch (IOException attributesFailure) {
                failure.addSuppressed(attributesFailure);
            }
            throw failure;
        }
    }

    void forceDirectory() throws IOException {
        directoryForce.run();
        if (!directoryForceSupported) {
            // Only the hook runs when forcing the directory itself is unsupported.
            return;
        }
        // A failure here propagates to callers; writeAtomic wraps it as PublishedButNotForced.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    @Override
    public void close() {
        // Each release step runs even when an earlier one fails, and each failure is reported
        // through closeFailure.
        try { closeAccounting(); } catch (IOException ignored) { closeFailure.run(); }
        try { if (lock != null) lock.release(); } catch (IOException ignored) { closeFailure.run(); }
        try { if (lockChannel != null) lockChannel.close(); } catch (IOException ignored) { closeFailure.run(); }
        lock = null;
        lockChannel = null;
    }
}
