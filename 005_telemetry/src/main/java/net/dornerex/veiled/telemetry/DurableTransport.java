/*
 * Queues Sentry envelopes for delivery: each serialized envelope goes into a spool directory
 * chosen per DSN when that spool is usable, and otherwise into a bounded in-memory outbox. send
 * serializes and stores. retryOne, which flush also calls, does one round of work: it settles a
 * finished HTTP response, runs budgeted maintenance, scans spool files in count- and time-limited
 * slices, promotes one memory entry to disk and submits at most one eligible entry. Pending
 * publication, in-flight, settlement and retirement records protect their paths and memory entries
 * from eviction and displacement until each finishes. Mutating methods lock the instance, while
 * volatile counters feed status snapshots read without the lock.
 */
package net.dornerex.veiled.telemetry;

import io.sentry.Hint;
import io.sentry.ISerializer;
import io.sentry.RequestDetails;
import io.sentry.SentryEnvelope;
import io.sentry.SentryOptions;
import io.sentry.transport.ITransport;
import io.sentry.transport.RateLimiter;
import io.sentry.util.HintUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

final class DurableTransport implements ITransport {
    /**
     * A file whose write or rename has happened but whose directory force is not yet confirmed;
     * memory is set only when promoting, so the memory copy is dropped on confirmation, and
     * newEnvelope decides whether confirmation counts toward persisted.
     */
    private record PendingPublication(Path path, MemoryEntry memory, boolean newEnvelope) {}
    /**
     * A delete that may need several tries; stateSaved and deleted let finishDisposition resume
     * after a failure without repeating finished steps, and bytes is subtracted from the spool
     * totals when the file is removed.
     */
    private static final class PendingSettlement {
        final Path path;
        final MemoryEntry memory;
        final long bytes;
        boolean stateSaved;
        boolean deleted;
        PendingSettlement(Path path, MemoryEntry memory, long bytes) {
            this.path = path; this.memory = memory; this.bytes = bytes;
        }
    }
    private final ISerializer serializer;
    private final TelemetryLimits limits;
    private final Path directory;
    private final boolean deliveryEnabled;
    private final TelemetrySpoolStore spool;
    private final LongSupplier nanos;
    /**
     * scanLimit and scanNanos cap how many paths and how much time one scanDisk call may use.
     */
    private final int scanLimit;
    private final long scanNanos;
    /**
     * Kept across calls so a directory scan resumes where the last slice stopped; both are null
     * when no scan is in progress.
     */
    private DirectoryStream<Path> scanStream;
    private Iterator<Path> scanIterator;
    /**
     * In-memory index of spool files, keyed by path and capped at limits.outboxItems() by
     * remember; a file dropped from it stays on disk.
     */
    private final LinkedHashMap<Path, DiskEntry> diskEntries = new LinkedHashMap<>();
    /**
     * Set when the state schema is unsupported or quarantine fails; it stops scanning, disk
     * publication, maintenance and saveState.
     */
    private boolean replayBlocked;
    /**
     * Set when fresh state could not be written after quarantine; retryOne retries saveState and
     * starts no delivery until it succeeds.
     */
    private boolean stateReplacementPending;
    /**
     * Keyed by the increasing memorySequence, so the maintenance callback can walk entries in
     * insertion order with higherEntry.
     */
    private final NavigableMap<Long, MemoryEntry> memory = new TreeMap<>();
    private long memorySequence;
    private final LongSupplier wallMillis;
    private final TelemetrySpoolMaintenance maintenance;
    private final MaintenanceBudget accountingBudget;
    /**
     * True only after spool.account has finished a full pass, so spool.items() and spool.bytes()
     * can be used for limit checks; publish refuses until then.
     */
    private boolean totalsReliable;
    private PendingSettlement pendingSettlement;
    private PendingSettlement pendingRetirement;
    private PendingPublication pendingPublication;
    private long memoryBytes;
    /**
     * Counters are volatile so status can read them without taking the lock, while only locked
     * code changes them.
     */
    private volatile long persisted;
    private volatile long attempted;
    private volatile long accepted;
    private volatile long retries;
    private volatile long lost;
    private volatile long storageFailures;
    private volatile long pendingBytes;
    private volatile long lastAttempt;
    private volatile long lastAccepted;
    private volatile int pendingItems;
    private volatile int memoryPending;
    private volatile String lastFailure = "";
    /**
     * Stays MEMORY_ONLY until acquireStorage obtains the spool lock.
     */
    private volatile String storageState = "MEMORY_ONLY";
    private final TelemetryDeliveryPolicy deliveryPolicy;
    private boolean closed;
    /**
     * Set once by prepareClose and read by flush, retryOne and the HTTP sender's deadline
     * supplier.
     */
    private volatile ShutdownDeadline closeDeadline;
    private final TelemetryHttpSender http;
    /**
     * Only the first deadline is kept; later calls are ignored.
     */
    void prepareClose(ShutdownDeadline deadline) {
        if (closeDeadline == null) closeDeadline = deadline;
    }

    /**
     * Hooks run before a state write, a file delete and a directory force; the defaults do
     * nothing, and an override that throws IOException makes that step fail through the normal
     * error paths.
     */
    interface StorageFaults {
        default void stateWrite() throws IOException {}
        default void delete(Path path) throws IOException {}
        default void directoryForce() throws IOException {}
    }

    private StorageFaults storageFaults = new StorageFaults() {};

    synchronized void storageFaults(StorageFaults faults) {
        storageFaults = Objects.requireNonNull(faults);
    }
    /**
     * path is null for a memory delivery and memory is null for a disk delivery.
     */
    private record Delivery(Path path, MemoryEntry memory,
            Future<TelemetryHttpSender.Response> response) {}
    private Delivery inFlight;
    private record DiskEntry(Path path, SpoolNameCodec.Metadata metadata, DeliveryPriority priority,
            Set<String> categories, RetryDeadline deadline, long bytes) {}

    /**
     * attempts and deadline change on each retryMemory call; the random id breaks ordering ties
     * between entries created in the same millisecond.
     */
    private static final class MemoryEntry {
        final byte[] bytes;
        final long created;
        final UUID id = UUID.randomUUID();
        final DeliveryPriority priority;
        final Set<String> categories;
        int attempts;
        RetryDeadline deadline;

        MemoryEntry(byte[] bytes, long created, DeliveryPriority priority, Set<String> categories) {
            this.bytes = bytes;
            this.created = created;
            this.priority = priority;
            this.categories = categories;
        }
    }

    /**
     * Default budget: 32 entries, 8 deletions and 2,000,000 ns (2 ms) per maintenance or
     * accounting step.
     */
    DurableTransport(SentryOptions options, RequestDetails request, Path root, TelemetryPolicy policy) {
        this(options, request, root, policy, System::currentTimeMillis, System::nanoTime,
                new MaintenanceBudget(32, 8, 2_000_000L));
    }

    DurableTransport(SentryOptions options, RequestDetails request, Path root, TelemetryPolicy policy, LongSupplier wallMillis,
            LongSupplier monotonicNanos, MaintenanceBudget budget) {
        this.wallMillis = wallMillis;
        this.nanos = monotonicNanos;
        this.scanLimit = budget.entries();
        this.scanNanos = budget.nanos();
        this.accountingBudget = budget;
        this.serializer = options.getSerializer();
        // Supplies random jitter from 0 to 499 to the delivery policy.
        this.deliveryPolicy = new TelemetryDeliveryPolicy(wallMillis, monotonicNanos,
                () -> ThreadLocalRandom.current().nextLong(500L));
        this.limits = policy.limits();
        this.http = new TelemetryHttpSender(request, limits.timeoutMillis());
        // With an empty DSN, envelopes are still stored but retryOne never submits any.
        this.deliveryEnabled = !policy.dsn().isEmpty();
        // One spool directory per DSN, named after a truncated SHA-256 of it.
        try {
            // The first 12 digest bytes give a 24-character hex name, so one DSN maps to the same
            // directory on every run.
            var digest = MessageDigest.getInstance("SHA-256").digest(policy.dsn().getBytes(StandardCharsets.UTF_8));
            this.directory = root.resolve(HexFormat.of().formatHex(digest, 0, 12));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
        // Routes directory forces through storageFaults so the hook can fail them, and lets the
        // store count its own failures.
        this.spool = new TelemetrySpoolStore(directory, () -> storageFaults.directoryForce(),
                () -> storageFailures++);
        this.maintenance = new TelemetrySpoolMaintenance(directory, spool, limits, budget,
                monotonicNanos, new TelemetrySpoolMaintenance.Entries() {
                    // Returns the entry after the given sequence, or null at the end, together
                    // with whether it is protected, so maintenance can page through memory in
                    // insertion order.
                    @Override public TelemetrySpoolMaintenance.MemoryCandidate nextMemory(long after) {
                        Map.Entry<Long, MemoryEntry> next = memory.higherEntry(after);
                        if (next == null) return null;
                        var entry = next.getValue();
                        return new TelemetrySpoolMaintenance.MemoryCandidate(next.getKey(), entry.created,
                                entry.attempts, protectedMemory(entry));
                    }
                    @Override public void expireMemory(long sequence) {
                        // Removes the entry and subtracts its size from memoryBytes, counting it
                        // as lost.
                        var entry = memory.remove(sequence); memoryBytes -= entry.bytes.length; lost++;
                        lastFailure = "UNPERSISTED_EXPIRED";
                    }
                    @Override public boolean protectedPath(Path path) { return DurableTransport.this.protectedPath(path); }
                    // Only one retirement may be outstanding, so maintenance uses this to wait
                    // before handing over another file.
                    @Override public boolean retirementPending() { return pendingRetirement != null; }
                    // A file that maintenance expires or evicts goes through the same
                    // save-then-delete path as a settled delivery.
                    @Override public void retire(Path path, long bytes) {
                        lost++; lastFailure = "EXPIRED_OR_EVICTED";
                        pendingRetirement = new PendingSettlement(path, null, bytes);
                        finishSettlement();
                    }
                    @Override public void failed() { storageFailures++; storageState = "DEGRADED"; lastFailure = "OUTBOX_IO_FAILED"; }
                    @Override public void closeFailed() { storageFailures++; }
                });
        // Opens the spool if possible, then starts the budgeted accounting pass, which later calls
        // to accountSpool continue.
        acquireStorage();
        accountSpool();
    }

    /**
     * Does nothing when the spool is already open or the delivery policy blocks storage, so
     * repeated calls cost little.
     */
    private void acquireStorage() {
        if (spool.available() || deliveryPolicy.storageBlocked()) return;
        try {
            spool.open();
            // Opening without obtaining the lock leaves memory-only mode and reports the failure
            // to the policy.
            if (!spool.available()) {
                spool.close(); deliveryPolicy.storageFailure();
                storageState = "LOCK_UNAVAILABLE"; lastFailure = "OUTBOX_LOCK_UNAVAILABLE"; return;
            }
            storageState = "DURABLE";
            // Probes whether the directory can be forced; if not, later forced writes are skipped
            // and send reports stored envelopes as not persisted.
            try { spool.forceDirectory(); }
            catch (IOException | UnsupportedOperationException unsupported) {
                spool.disableDirectoryForce(); storageState = "DEGRADED_DIRECTORY_DURABILITY";
                lastFailure = "DIRECTORY_FORCE_UNAVAILABLE"; storageFailures++;
            }
            // An unsupported schema blocks replay altogether; corrupt state is quarantined and
            // replaced with fresh counters, and a failed replacement is retried later through
            // stateReplacementPending.
            try { readState(); }
            catch (TelemetryDeliveryPolicy.UnsupportedSchema unsupported) {
                replayBlocked = true; storageState = "UNSUPPORTED_SPOOL_STATE"; lastFailure = "UNSUPPORTED_SPOOL_STATE";
            } catch (IOException | IllegalArgumentException corrupt) {
                storageFailures++; deliveryPolicy.recoveryCooldown();
                storageState = "DEGRADED_STATE_RECOVERY"; lastFailure = "CORRUPT_STATE_COOLDOWN";
                try {
                    spool.quarantineState();
                    stateReplacementPending = !saveState();
                } catch (IOException recovery) {
                    replayBlocked = true; lastFailure = "STATE_QUARANTINE_FAILED";
                }
            }
        } catch (IOException | RuntimeException unavailable) {
            // Any other opening failure is counted and passed to the policy, and the transport
            // continues in memory.
            storageFailures++; lastFailure = "PERSISTENCE_FAILED"; deliveryPolicy.storageFailure();
        }
    }

    /**
     * The receipt comes from an ExportHint or from the runtime's own PersistenceReceipt; the
     * finally block completes it even if persist throws, and then it completes with false.
     */
    @Override
    public synchronized void send(SentryEnvelope envelope, Hint hint) {
        var sdkHint = hint == null ? null : HintUtils.getSentrySdkHint(hint);
        var durable = sdkHint instanceof ExportHint downstream ? downstream : null;
        var receipt = durable == null
                ? sdkHint instanceof TelemetryRuntime.PersistenceReceipt ownReceipt ? ownReceipt : null
                : durable.persistence();
        boolean persistedResult = false;
        try { persistedResult = persist(envelope, durable == null
                ? SentryRecordProjector.fallbackPriority(envelope, serializer) : durable.priority()); }
        finally { if (receipt != null) receipt.completion().complete(persistedResult); }
    }

    /**
     * Returns true only when the envelope reached the spool and directory forcing is supported;
     * memory storage and any rejection return false.
     */
    private boolean persist(SentryEnvelope envelope, DeliveryPriority priority) {
        if (closed) { lost++; lastFailure = "TRANSPORT_CLOSED"; return false; }
        byte[] bytes;
        try (var output = new ByteArrayOutputStream()) {
            // Counts bytes as they are written and aborts serialization once the item would pass
            // limits.itemBytes(); with a limit of 1000 and 500 bytes already written, a 600-byte
            // write throws.
            serializer.serialize(envelope, new FilterOutputStream(output) {
                private int count;
                @Override public void write(int value) throws IOException {
                    if (++count > limits.itemBytes()) throw new IOException("too large");
                    out.write(value);
                }
                @Override public void write(byte[] value, int offset, int length) throws IOException {
                    if (length > limits.itemBytes() - count) throw new IOException("too large");
                    count += length; out.write(value, offset, length);
                }
            });
            bytes = output.toByteArray();
        } catch (Exception rejected) {
            lost++; lastFailure = "ENCODING_OR_SIZE_FAILED";
            // Saves the increased lost counter only when spool totals are known.
            if (totalsReliable) saveState();
            return false;
        }
        var entry = new MemoryEntry(bytes, wallMillis.getAsLong(), priority,
                TelemetryDeliveryPolicy.categories(envelope));
        acquireStorage();
        // The disk is tried first, but only after accounting is complete; maintenanceStep first
        // finishes pending confirmations and deletions so space may be freed.
        if (spool.available() && !replayBlocked && accountSpool()) {
            maintenanceStep(entry.created);
            try {
                if (publish(entry, false)) return spool.directoryForceSupported();
            } catch (TelemetrySpoolStore.PublishedButNotForced forceUnknown) {
                storageFailed("DIRECTORY_FORCE_FAILED");
                return false;
            } catch (IOException publicationFailed) { storageFailed("PERSISTENCE_FAILED"); }
        }
        // A non-routine entry that does not fit displaces the first unprotected routine entry in
        // insertion order, which is counted as lost.
        if (!fits(priority, memory.size(), memoryBytes, bytes.length)
                && priority != DeliveryPriority.ROUTINE) {
            var displaced = memory.values().stream().filter(candidate ->
                    candidate.priority == DeliveryPriority.ROUTINE && !protectedMemory(candidate))
                    .findFirst().orElse(null);
            if (displaced != null) {
                removeMemory(displaced); lost++; lastFailure = "ROUTINE_DISPLACED";
            }
        }
        if (!fits(priority, memory.size(), memoryBytes, bytes.length)) {
            lost++; lastFailure = "MEMORY_OUTBOX_FULL";
        } else { memory.put(++memorySequence, entry); memoryBytes += bytes.length; }
        updateMemoryStatus();
        return false;
    }

    // Non-terminal entries leave room for one more item of maximum size.
    private boolean fits(DeliveryPriority priority, int items, long used, int bytes) {
        var terminal = priority == DeliveryPriority.TERMINAL;
        var itemLimit = limits.outboxItems() - (terminal ? 0 : 1);
        var byteLimit = limits.outboxBytes() - (terminal ? 0 : limits.itemBytes());
        // Checking bytes against byteLimit minus used avoids adding used and bytes, which could
        // overflow.
        return items < itemLimit && used <= byteLimit && bytes <= byteLimit - used;
    }

    /**
     * Refuses while another publication awaits confirmation or totals are unknown. If the item
     * does not fit, it may retire the oldest unprotected routine file and then checks again,
     * because that retirement might not finish right away.
     */
    private boolean publish(MemoryEntry entry, boolean promoting) throws IOException {
        if (pendingPublication != null || !totalsReliable) return false;
        if (!fits(entry.priority, spool.items(), spool.bytes(), entry.bytes.length)) {
            if (entry.priority != DeliveryPriority.ROUTINE && pendingRetirement == null) {
                var routine = diskEntries.values().stream().filter(candidate ->
                        candidate.priority() == DeliveryPriority.ROUTINE && !protectedPath(candidate.path()))
                        .min(DISK_ORDER).orElse(null);
                if (routine != null) terminal(routine.path(), "ROUTINE_DISPLACED");
            }
            if (!fits(entry.priority, spool.items(), spool.bytes(), entry.bytes.length)) return false;
        }
        // The file name records creation time, id, priority, attempts and deadline, so scanDisk
        // can rebuild the entry after a restart.
        var metadata = SpoolNameCodec.checkpoint(entry.created, entry.id, entry.priority, entry.attempts,
                entry.deadline, wallMillis.getAsLong(), nanos.getAsLong());
        var path = directory.resolve(metadata.name());
        try {
            spool.writeAtomic(path, entry.bytes);
        } catch (TelemetrySpoolStore.PublishedButNotForced forceUnknown) {
            pendingPublication = new PendingPublication(path, promoting ? entry : null, true);
            remember(new DiskEntry(path, metadata, entry.priority, entry.categories,
                    entry.deadline, entry.bytes.length));
            spool.published(entry.bytes.length); updateMemoryStatus(); throw forceUnknown;
        }
        persisted++; spool.published(entry.bytes.length);
        remember(new DiskEntry(path, metadata, entry.priority, entry.categories,
                entry.deadline, entry.bytes.length));
        updateMemoryStatus(); return true;
    }

    /**
     * MemoryEntry keeps Object equality, so this removes only that exact instance, and memoryBytes
     * changes only if it was present.
     */
    private void removeMemory(MemoryEntry entry) {
        if (memory.values().remove(entry)) memoryBytes -= entry.bytes.length;
    }

    /**
     * Moves the lowest-ordered unprotected memory entry to disk, but only when directory forcing
     * works, so a memory copy is dropped only once the file is durable.
     */
    private void promoteOne() {
        if (!spool.available() || replayBlocked || !spool.directoryForceSupported()
                || deliveryPolicy.storageBlocked()) return;
        var oldest = memory.values().stream().filter(entry -> !protectedMemory(entry))
                .min(MEMORY_ORDER).orElse(null);
        if (oldest == null) return;
        // When promoting, a publication whose force is unconfirmed keeps its memory copy until
        // confirmPublication succeeds.
        try { if (publish(oldest, true)) removeMemory(oldest); }
        catch (TelemetrySpoolStore.PublishedButNotForced forceUnknown) {
            storageFailed("DIRECTORY_FORCE_FAILED");
        } catch (IOException firstFailure) { storageFailed("PERSISTENCE_FAILED"); }
        updateMemoryStatus();
    }

    /**
     * Orders by the priority enum's declaration order, then oldest creation time, then id;
     * MEMORY_ORDER and compare use the same keys.
     */
    private static final Comparator<DiskEntry> DISK_ORDER = Comparator.comparing(DiskEntry::priority)
            .thenComparingLong(entry -> entry.metadata().created())
            .thenComparing(entry -> entry.metadata().id());
    private static final Comparator<MemoryEntry> MEMORY_ORDER = Comparator.comparing((MemoryEntry entry) -> entry.priority)
            .thenComparingLong(entry -> entry.created).thenComparing(entry -> entry.id);

    /**
     * Past the item cap, drops one unprotected path from the index only: an ineligible entry
     * first, and among those the one that sorts last in DISK_ORDER. The file stays on disk, and a
     * later scan can index it again.
     */
    private void remember(DiskEntry entry) {
        diskEntries.put(entry.path(), entry);
        if (diskEntries.size() <= limits.outboxItems()) return;
        long now = nanos.getAsLong();
        Optional<DiskEntry> evicted = diskEntries.values().stream().filter(candidate -> !protectedPath(candidate.path()))
                .max(Comparator.comparing((DiskEntry candidate) -> !eligible(candidate, now))
                        .thenComparing(DISK_ORDER));
        evicted.ifPresent(candidate -> diskEntries.remove(candidate.path()));
    }

    /**
     * Eligible means the backoff deadline and the category delay have passed, the path is
     * unprotected, attempts are below limits.maxAttempts() and retention has not expired.
     */
    private boolean eligible(DiskEntry entry, long now) {
        return RetryDeadline.remainingNanos(entry.deadline(), now) == 0
                && deliveryPolicy.remainingDelayNanos(entry.categories(), now) == 0
                && !protectedPath(entry.path())
                && entry.metadata().attempts() < limits.maxAttempts()
                && !expired(entry.metadata().created(), wallMillis.getAsLong(), limits.retentionMillis());
    }

    /**
     * Returns true when the directory has been fully read or scanning is impossible, and false
     * when the budget runs out, leaving the iterator for the next call.
     */
    private boolean scanDisk() throws IOException {
        if (!spool.available() || replayBlocked) return true;
        if (scanIterator == null) {
            scanStream = Files.newDirectoryStream(directory, "*.env");
            scanIterator = scanStream.iterator();
        }
        long start = nanos.getAsLong();
        // The first path is always examined whatever the clock says, so each call makes progress;
        // after that both the count and elapsed time limit the loop.
        for (int examined = 0; examined++ < scanLimit
                && (examined == 1 || nanos.getAsLong() - start < scanNanos); ) {
            if (!scanIterator.hasNext()) { closeScan(); return true; }
            var path = scanIterator.next();
            // Skips paths already indexed or protected, and anything that is not a regular file
            // when links are not followed.
            if (diskEntries.containsKey(path) || protectedPath(path)
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
            SpoolNameCodec.Metadata metadata;
            // Files whose names do not decode are skipped and left in place.
            try { metadata = SpoolNameCodec.decode(path); }
            catch (IllegalArgumentException | ArithmeticException malformed) { continue; }
            if (metadata == null) continue;
            byte[] bytes;
            try { bytes = readEnvelope(path); }
            catch (NoSuchFileException removed) { continue; }
            SentryEnvelope envelope;
            try {
                // An empty file, one longer than limits.itemBytes() or one that fails to parse is
                // retired as corrupt.
                envelope = bytes.length == 0 || bytes.length > limits.itemBytes() ? null
                        : serializer.deserializeEnvelope(new ByteArrayInputStream(bytes));
            } catch (RuntimeException corrupt) { envelope = null; }
            if (envelope == null) { terminal(path, "CORRUPT_OUTBOX_ENTRY"); continue; }
            // Names without a priority get one projected from the envelope contents.
            var priority = metadata.priority() == null
                    ? SentryRecordProjector.fallbackPriority(envelope, serializer) : metadata.priority();
            remember(new DiskEntry(path, metadata, priority, TelemetryDeliveryPolicy.categories(envelope),
                    metadata.deadline(wallMillis.getAsLong(), nanos.getAsLong()), bytes.length));
        }
        return false;
    }

    /**
     * Reads at most itemBytes plus one byte, so an oversized file shows up as too long without
     * being read in full.
     */
    private byte[] readEnvelope(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            return input.readNBytes(limits.itemBytes() + 1);
        }
    }

    /**
     * The fields are cleared even when close throws, so the next scan starts from the beginning.
     */
    private void closeScan() throws IOException {
        try {
            if (scanStream != null) scanStream.close();
        } finally { scanStream = null; scanIterator = null; }
    }

    /**
     * Each call settles a finished response, does maintenance, retries any pending state
     * replacement, scans and promotes, and only then may start one delivery.
     */
    synchronized void retryOne() {
        if (closed) return;
        acquireStorage();
        // Returns while accounting is still in progress; a later call continues the pass.
        if (spool.available() && !accountSpool()) return;
        // Only a completed response is settled here, so this never blocks on the network.
        if (inFlight != null && inFlight.response().isDone()) settleDelivery();
        maintenanceStep(wallMillis.getAsLong());
        if (stateReplacementPending) stateReplacementPending = !saveState();
        if (replayBlocked || stateReplacementPending || deliveryPolicy.storageBlocked()) return;
        try {
            boolean completeScan = scanDisk();
            promoteOne();
            var shutdown = closeDeadline;
            // Delivery waits for a complete scan so the choice sees every file, allows one request
            // at a time with no settlement outstanding, and stops once the shutdown deadline has
            // passed.
            if (!completeScan || !deliveryEnabled || inFlight != null || pendingSettlement != null
                    || (shutdown != null && shutdown.expired())) return;
            long now = nanos.getAsLong();
            var disk = diskEntries.values().stream().filter(entry -> eligible(entry, now))
                    .min(DISK_ORDER).orElse(null);
            var volatileEntry = memory.values().stream().filter(entry ->
                    RetryDeadline.remainingNanos(entry.deadline, now) == 0
                    && deliveryPolicy.remainingDelayNanos(entry.categories, now) == 0
                    && !protectedMemory(entry) && entry.attempts < limits.maxAttempts()
                    && !expired(entry.created, wallMillis.getAsLong(), limits.retentionMillis()))
                    .min(MEMORY_ORDER).orElse(null);
            // A memory entry wins only when it sorts strictly before the best disk entry.
            if (volatileEntry != null && (disk == null || compare(volatileEntry, disk) < 0)) retryMemory(volatileEntry);
            else if (disk != null) retryDisk(disk);
        } catch (IOException | RuntimeException filesystem) { storageFailed("OUTBOX_IO_FAILED"); }
    }

    /**
     * Compares across the two kinds with the same keys as DISK_ORDER and MEMORY_ORDER: priority,
     * then creation time, then id.
     */
    private static int compare(MemoryEntry memory, DiskEntry disk) {
        int priority = memory.priority.compareTo(disk.priority());
        if (priority != 0) return priority;
        int created = Long.compare(memory.created, disk.metadata().created());
        return created != 0 ? created : memory.id.compareTo(disk.metadata().id());
    }

    /**
     * Before sending, renames the file to a name with one more attempt and the new backoff
     * deadline and forces the directory, so a crash after the send cannot reset the attempt count.
     */
    private void retryDisk(DiskEntry disk) throws IOException {
        byte[] bytes;
        try { bytes = readEnvelope(disk.path()); }
        catch (NoSuchFileException removed) {
            // The file is gone, so it leaves both the index and the spool totals.
            diskEntries.remove(disk.path()); spool.retired(disk.bytes()); updateMemoryStatus(); return;
        }
        var metadata = disk.metadata();
        // Backoff is computed from the attempt count before this attempt.
        var deadline = deliveryPolicy.backoff(metadata.attempts());
        var checkpoint = SpoolNameCodec.checkpoint(metadata.created(), metadata.id(),
                disk.priority(), metadata.attempts() + 1, deadline, wallMillis.getAsLong(), nanos.getAsLong());
        var attemptedPath = directory.resolve(checkpoint.name());
        Files.move(disk.path(), attemptedPath, StandardCopyOption.ATOMIC_MOVE);
        diskEntries.remove(disk.path());
        // Protects the renamed path while the directory is forced; if the force throws, the record
        // stays and confirmPublication retries it without counting a new persisted envelope.
        pendingPublication = new PendingPublication(attemptedPath, null, false);
        remember(new DiskEntry(attemptedPath, checkpoint, disk.priority(), disk.categories(),
                deadline, disk.bytes()));
        spool.forceDirectory(); pendingPublication = null;
        beginDelivery(bytes, attemptedPath, null);
    }

    /**
     * Backoff uses the old attempt count, and the count rises before sending; saveState then
     * stores the policy's updated state.
     */
    private void retryMemory(MemoryEntry entry) {
        entry.deadline = deliveryPolicy.backoff(entry.attempts++);
        beginDelivery(entry.bytes, null, entry); saveState();
    }

    private void beginDelivery(byte[] bytes, Path path, MemoryEntry entry) {
        attempted++; lastAttempt = wallMillis.getAsLong();
        // The sender receives a supplier instead of a value, so a shutdown deadline set later
        // still applies to this request.
        inFlight = new Delivery(path, entry, http.submit(bytes, () -> closeDeadline));
    }

    private void storageFailed(String reason) {
        storageFailures++; storageState = "DEGRADED"; lastFailure = reason;
        deliveryPolicy.storageFailure();
    }

    /**
     * On interruption, inFlight stays set so a later call can settle it; a failed or cancelled
     * future counts as an unknown response with status 0.
     */
    private void settleDelivery() {
        var delivery = inFlight;
        TelemetryHttpSender.Response response;
        try { response = delivery.response().get(); }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt(); return;
        } catch (ExecutionException | CancellationException failed) {
            response = TelemetryHttpSender.Response.UNKNOWN;
        }
        int status = response.status();
        deliveryPolicy.response(status, response.rateLimits(), response.retryAfter());
        boolean ok = status >= 200 && status < 300;
        // 2xx is accepted; 3xx and 4xx other than 408 and 429 are permanent. Everything else, such
        // as 503 or status 0, stays queued under its backoff deadline; a 404, for example, counts
        // as lost and the file is deleted.
        boolean terminal = status >= 300 && status < 500 && status != 408 && status != 429;
        if (ok) { accepted++; lastAccepted = wallMillis.getAsLong(); }
        else if (terminal) { lost++; lastFailure = "PERMANENT_REJECTION"; }
        else { retries++; lastFailure = status == 0 ? "SUBMISSION_UNKNOWN" : "HTTP_" + status; }
        inFlight = null;
        if (ok || terminal) {
            var disk = diskEntries.get(delivery.path());
            // Zero when the delivery came from memory or its path is no longer indexed.
            long bytes = disk == null ? 0 : disk.bytes();
            pendingSettlement = new PendingSettlement(delivery.path(), delivery.memory(), bytes);
            finishSettlement();
        } else saveState();
    }

    /**
     * Each disposition is cleared only once it completes, so a failed one is retried on the next
     * maintenance step.
     */
    private void finishSettlement() {
        if (finishDisposition(pendingSettlement)) pendingSettlement = null;
        if (finishDisposition(pendingRetirement)) pendingRetirement = null;
    }

    /**
     * Saves state before deleting, so the stored counters already include this outcome if deletion
     * is interrupted. The flags let a retry skip finished steps, and the save is skipped when no
     * spool is open.
     */
    private boolean finishDisposition(PendingSettlement disposition) {
        if (disposition == null) return true;
        try {
            if (!disposition.stateSaved) {
                if (spool.available() && !saveState()) return false;
                disposition.stateSaved = true;
            }
            if (!disposition.deleted) {
                if (disposition.path != null) {
                    storageFaults.delete(disposition.path); Files.deleteIfExists(disposition.path);
                    spool.retired(disposition.bytes); diskEntries.remove(disposition.path);
                }
                if (disposition.memory != null && memory.values().remove(disposition.memory)) memoryBytes -= disposition.memory.bytes.length;
                disposition.deleted = true;
            }
            // The directory force runs on every try until it succeeds, even after the delete has
            // already happened.
            if (disposition.path != null) spool.forceDirectory();
            updateMemoryStatus(); return true;
        } catch (IOException deletion) {
            storageFailures++; storageState = "DEGRADED"; lastFailure = "SETTLEMENT_FAILED"; return false;
        } catch (RuntimeException retirement) {
            storageFailures++; storageState = "DEGRADED"; lastFailure = "SETTLEMENT_FAILED"; return false;
        }
    }

    /**
     * A clock that moved backwards never expires an entry; with a retention of 1000, creation at
     * 5000 expires at 6001, but not at 4000.
     */
    static boolean expired(long created, long now, long retentionMillis) {
        return now >= created && now - created > retentionMillis;
    }

    private boolean protectedPath(Path path) {
        return (pendingPublication != null && path.equals(pendingPublication.path()))
                || (inFlight != null && path.equals(inFlight.path()))
                || (pendingSettlement != null && path.equals(pendingSettlement.path))
                || (pendingRetirement != null && path.equals(pendingRetirement.path));
    }

    /**
     * Retirements never hold a memory entry, so pendingRetirement is not checked here.
     */
    private boolean protectedMemory(MemoryEntry entry) {
        return (pendingPublication != null && entry == pendingPublication.memory())
                || (inFlight != null && entry == inFlight.memory())
                || (pendingSettlement != null && entry == pendingSettlement.memory);
    }

    /**
     * Once the force succeeds, a new envelope counts as persisted and any memory copy is dropped;
     * on failure the record stays so the next maintenanceStep tries again.
     */
    private void confirmPublication() {
        if (pendingPublication == null) return;
        try {
            spool.forceDirectory();
            if (pendingPublication.newEnvelope()) persisted++;
            if (pendingPublication.memory() != null) removeMemory(pendingPublication.memory());
            pendingPublication = null;
        } catch (IOException unconfirmed) { storageFailed("DIRECTORY_FORCE_FAILED"); }
        catch (RuntimeException unconfirmed) { storageFailed("DIRECTORY_FORCE_FAILED"); }
    }

    /**
     * Pending confirmations and deletions finish before maintenance, so it sees current totals and
     * may start a new retirement.
     */
    private void maintenanceStep(long now) {
        confirmPublication(); finishSettlement();
        if (!replayBlocked) maintenance.step(now);
        updateMemoryStatus();
    }

    /**
     * Does nothing while another retirement is outstanding or the path is protected, so the path
     * is not counted as lost twice; Files.size throws if the file is already gone.
     */
    private void terminal(Path path, String reason) throws IOException {
        if (protectedPath(path) || pendingRetirement != null) return;
        long size = Files.size(path); lost++; lastFailure = reason;
        pendingRetirement = new PendingSettlement(path, null, size); finishSettlement();
    }

    /**
     * Accounting runs in budgeted slices and returns false until a full pass completes; unfamiliar
     * or excess contents only mark the state as degraded, without blocking use.
     */
    private boolean accountSpool() {
        if (!spool.available()) return false;
        if (totalsReliable) return true;
        try {
            totalsReliable = spool.account(accountingBudget, nanos);
            if (totalsReliable && !replayBlocked && (spool.unfamiliar()
                    || spool.items() > limits.outboxItems() || spool.bytes() > limits.outboxBytes())) {
                storageState = "DEGRADED_SPOOL_CONTENTS";
                lastFailure = "UNFAMILIAR_OR_EXCESS_SPOOL_CONTENTS";
            }
        } catch (IOException incomplete) {
            // Closes the partial accounting so the next attempt starts over.
            try { spool.closeAccounting(); } catch (IOException closeFailure) { storageFailures++; }
            storageFailed("OUTBOX_ACCOUNTING_FAILED");
        } catch (RuntimeException incomplete) {
            try { spool.closeAccounting(); } catch (IOException closeFailure) { storageFailures++; }
            storageFailed("OUTBOX_ACCOUNTING_FAILED");
        }
        updateMemoryStatus();
        return totalsReliable;
    }

    /**
     * A promoted entry awaiting confirmation exists both on disk and in memory, so it is counted
     * once: 3 spool items and 2 memory entries with one pending promotion report 4. Byte totals
     * stop at Long.MAX_VALUE.
     */
    private void updateMemoryStatus() {
        memoryPending = memory.size();
        int protectedCopy = pendingPublication == null || pendingPublication.memory() == null ? 0 : 1;
        pendingItems = (int) Math.min(Integer.MAX_VALUE, (long) spool.items() + memory.size() - protectedCopy);
        pendingBytes = memoryBytes > Long.MAX_VALUE - spool.physicalBytes()
                ? Long.MAX_VALUE : spool.physicalBytes() + memoryBytes;
    }

    /**
     * Rejects negative counters and failure names outside upper-case letters, digits and
     * underscores of up to 80 characters; restored counters add to this run's values, and the
     * saved failure is used only if none has been set yet.
     */
    private void readState() throws IOException {
        try {
            Properties state = spool.readState();
            long priorLost = Long.parseLong(state.getProperty("lost", "0"));
            long priorAccepted = Long.parseLong(state.getProperty("accepted", "0"));
            long priorLastAccepted = Long.parseLong(state.getProperty("lastAccepted", "0"));
            String priorFailure = state.getProperty("lastFailure", "");
            if (!priorFailure.matches("[A-Z0-9_]{0,80}") || priorLost < 0 || priorAccepted < 0
                    || priorLastAccepted < 0) {
                throw new IllegalArgumentException("Invalid spool counters");
            }
            deliveryPolicy.restore(state);
            lost += priorLost; accepted += priorAccepted;
            lastAccepted = Math.max(lastAccepted, priorLastAccepted);
            if (lastFailure.isEmpty()) lastFailure = priorFailure;
        } catch (TelemetryDeliveryPolicy.UnsupportedSchema unsupported) { throw unsupported; }
        catch (RuntimeException corrupt) { throw new IOException("Invalid state", corrupt); }
    }

    /**
     * Returns false without writing when no spool is open or replay is blocked; a failed write
     * marks storage as degraded, and the status fields are refreshed either way.
     */
    private boolean saveState() {
        if (!spool.available() || replayBlocked) return false;
        try {
            storageFaults.stateWrite();
            Properties state = new Properties();
            deliveryPolicy.store(state); state.setProperty("lost", Long.toString(lost));
            state.setProperty("lastFailure", lastFailure); state.setProperty("accepted", Long.toString(accepted));
            state.setProperty("lastAccepted", Long.toString(lastAccepted)); spool.writeState(state);
            return true;
        } catch (IOException | RuntimeException unavailable) { storageFailed("STATE_PERSISTENCE_FAILED"); return false; }
        finally { updateMemoryStatus(); }
    }

    /**
     * Reads only volatile fields, so it can run without the lock while other calls hold it;
     * fallbackFailure is used when no failure has been recorded.
     */
    TelemetryStatus status(long admitted, long rejected, String state, String fallbackFailure) {
        return new TelemetryStatus(state, admitted, rejected, persisted, attempted, accepted, retries,
                lost, storageFailures, pendingItems, pendingBytes, lastAttempt, lastAccepted,
                lastFailure.isEmpty() ? fallbackFailure : lastFailure, storageState, memoryPending,
                deliveryPolicy.globalDeadline());
    }

    @Override
    public void flush(long timeoutMs) {
        var deadline = closeDeadline;
        if (deadline == null) deadline = ShutdownDeadline.afterMillis(Math.max(0L, timeoutMs), System::nanoTime);
        while (!deadline.expired()) {
            Delivery delivery;
            synchronized (this) {
                retryOne(); delivery = inFlight;
                // With nothing in flight, it stops if the spool is unusable or blocked, or if
                // accounting and the directory scan are both complete.
                if (delivery == null && (!spool.available() || deliveryPolicy.storageBlocked()
                        || (totalsReliable && scanIterator == null))) return;
            }
            if (delivery == null) continue;
            try { delivery.response().get(deadline.remainingNanos(), TimeUnit.NANOSECONDS); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt(); return;
            } catch (TimeoutException exhausted) {
                return;
            } catch (ExecutionException | CancellationException ignored) {}
        }
        // A response that finished just as the deadline passed is settled here, so its outcome is
        // recorded.
        synchronized (this) { if (inFlight != null && inFlight.response().isDone()) settleDelivery(); }
    }
    /**
     * No Sentry rate limiter is exposed; rate limits from responses go to deliveryPolicy in
     * settleDelivery.
     */
    @Override public RateLimiter getRateLimiter() { return null; }
    /**
     * The flush flag is ignored; closing always follows the same sequence.
     */
    @Override public synchronized void close(boolean flush) { close(); }

    /**
     * Marks the transport closed so later sends are counted as lost, then waits for the current
     * request with no deadline, remembering any interrupt and restoring it at the end.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true; http.shutdown();
        boolean interrupted = false;
        while (inFlight != null && !inFlight.response().isDone()) {
            try { inFlight.response().get(); }
            catch (InterruptedException preserve) { interrupted = true; }
            catch (ExecutionException | CancellationException terminal) { break; }
        }
        if (inFlight != null) settleDelivery();
        // Finishes outstanding deletes and confirmations before closing maintenance and the scan,
        // so the saved state reflects them.
        finishSettlement(); confirmPublication();
        maintenance.close();
        try { closeScan(); } catch (IOException releaseFailure) { storageFailures++; }
        // Memory entries cannot outlive the process, so they are counted as lost before the final
        // state save.
        if (!memory.isEmpty()) {
            lost += memory.size(); lastFailure = "UNPERSISTED_SHUTDOWN_LOSS"; memory.clear();
            memoryBytes = 0;
        }
        pendingPublication = null; saveState(); updateMemoryStatus(); spool.close();
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Every limit must be at least 1, so each step can process at least one entry.
     */
    record MaintenanceBudget(int entries, int deletions, long nanos) {
        MaintenanceBudget {
            if (entries < 1 || deletions < 1 || nanos < 1) throw new IllegalArgumentException("maintenance budget");
        }
    }
}
