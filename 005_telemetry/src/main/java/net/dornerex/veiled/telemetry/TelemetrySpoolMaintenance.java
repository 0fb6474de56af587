/*
 * Runs bounded, resumable expiry passes over queued telemetry, first over in-memory entries and
 * then over the spool directory. Each call to step spends one shared budget of examined entries,
 * deletions and elapsed nanoseconds across both phases. The memory walk resumes from memoryCursor.
 * The directory walk keeps its open stream and iterator between calls until the listing is
 * exhausted or fails. Unprotected temporary files are deleted through the spool store, while
 * expired envelope files are handed to the Entries callbacks for retirement, and close drops the
 * listing so the next step starts afresh.
 */
package net.dornerex.veiled.telemetry;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.function.LongSupplier;

final class TelemetrySpoolMaintenance implements AutoCloseable {

    /**
     * Snapshot of one in-memory entry; step never expires an entry whose protectedEntry flag is
     * set.
     */
    record MemoryCandidate(long sequence, long created, int attempts, boolean protectedEntry) {}

    /**
     * Callbacks into the owner of the queued entries; step treats a null from nextMemory as the
     * end of the memory walk, reports failed when the directory phase throws, and closeFailed when
     * closing the listing throws.
     */
    interface Entries {
        MemoryCandidate nextMemory(long cursor);
        void expireMemory(long sequence);
        boolean protectedPath(Path path);
        boolean retirementPending();
        void retire(Path path, long size);
        void failed();
        void closeFailed();
    }

    private final Path directory;
    private final TelemetrySpoolStore spool;
    private final TelemetryLimits limits;
    private final DurableTransport.MaintenanceBudget budget;
    private final LongSupplier nanos;
    private final Entries entries;
    /**
     * Sequence of the last memory entry examined; it is reset to 0 once nextMemory returns null,
     * so the next pass starts over.
     */
    private long memoryCursor;
    private DirectoryStream<Path> stream;
    private Iterator<Path> iterator;

    TelemetrySpoolMaintenance(Path directory, TelemetrySpoolStore spool, TelemetryLimits limits,
            DurableTransport.MaintenanceBudget budget, LongSupplier nanos, Entries entries) {
        this.directory = directory;
        this.spool = spool;
        this.limits = limits;
        this.budget = budget;
        this.nanos = nanos;
        this.entries = entries;
    }

    void step(long now) {
        long start = nanos.getAsLong();
        int examined = 0;
        int deleted = 0;
        // Both phases share these counters, so a memory pass that uses up the budget leaves no
        // directory work for this call.
        while (withinBudget(examined, deleted, start)) {
            MemoryCandidate next = entries.nextMemory(memoryCursor);
            if (next == null) {
                memoryCursor = 0;
                break;
            }
            memoryCursor = next.sequence();
            examined++;
            if (!next.protectedEntry() && expired(next.created(), next.attempts(), now)) {
                entries.expireMemory(next.sequence());
                deleted++;
            }
        }
        // Without the owner lock the directory phase is skipped, though memory expiry has already
        // run.
        if (!spool.available()) return;
        try {
            if (iterator == null) {
                stream = Files.newDirectoryStream(directory);
                iterator = stream.iterator();
            }
            while (withinBudget(examined, deleted, start)) {
                if (!iterator.hasNext()) {
                    close();
                    return;
                }
                Path path = iterator.next();
                examined++;
                boolean temporary = TelemetrySpoolStore.isTemporary(path);
                // Only pending-N.tmp and .env files are candidates; other names, such as
                // owner.lock, still count as examined.
                if (!temporary && !path.getFileName().toString().endsWith(".env")) continue;
                if (entries.protectedPath(path)) continue;
                try {
                    BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    if (!attributes.isRegularFile()) continue;
                    // Temporary files are deleted without any age check, and the directory is
                    // forced after each deletion.
                    if (temporary) {
                        Files.delete(path);
                        spool.removedFile(attributes.size());
                        deleted++;
                        spool.forceDirectory();
                        continue;
                    }
                    if (!retire(path, now)) continue;
                    // While a retirement is pending, expired envelopes are skipped; the iterator
                    // has already passed them, so only a later listing sees them again.
                    if (entries.retirementPending()) continue;
                    entries.retire(path, attributes.size());
                    deleted++;
                } catch (NoSuchFileException ignored) {
                    // The file disappeared after it was listed.
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Any failure closes the listing, so the next step reopens the directory from its
            // start.
            close();
            entries.failed();
        }
    }

    private boolean withinBudget(int examined, int deleted, long start) {
        return examined < budget.entries()
                && deleted < budget.deletions()
                && nanos.getAsLong() - start < budget.nanos();
    }

    /**
     * An entry expires by age or by attempts; with maxAttempts 5, an entry on its fifth attempt
     * expires whatever its age.
     */
    private boolean expired(long created, int attempts, long now) {
        return DurableTransport.expired(created, now, limits.retentionMillis())
                || attempts >= limits.maxAttempts();
    }

    /**
     * Envelope names that fail to decode, or decode to null, are never retired here.
     */
    private boolean retire(Path path, long now) {
        try {
            SpoolNameCodec.Metadata metadata = SpoolNameCodec.decode(path);
            return metadata != null && expired(metadata.created(), metadata.attempts(), now);
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            return false;
        }
    }

    @Override
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException failure) {
                entries.closeFailed();
            }
        }
        stream = null;
        iterator = null;
    }
}
