/*
 * Keeps a revisioned, append-only history of one knowledge store. Each add bumps the revision and
 * creates a row whose id equals that revision. An entry whose source is "spy_grimoire" retires the
 * previous such entry, so at most one spy entry is current. Readers ask for rows and changes up to
 * a revision; ReadLease pins a baseline so pruning keeps retired rows it may still need. Pruning
 * advances the oldest readable revisions, and reads outside [oldest, current] throw.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

public final class KnowledgeDeliveryHistory {
    /**
     * A retired row stays in rows, with retiredAt set, until pruning removes it.
     */
    public record Row(long id, long createdAt, Long retiredAt, KnowledgeEntry value) {
        /**
         * Half-open lifetime: with createdAt 3 and retiredAt 5, the row is visible at revisions 3
         * and 4 only.
         */
        public boolean visibleAt(long revision) {
            return createdAt <= revision && (retiredAt == null || revision < retiredAt);
        }
    }

    /** One ordered knowledge change: an added entry and the entry it retired, if any. */
    public record Change(long revision, long addedId, KnowledgeEntry added, Long removedId) {}

    public record EndpointChange(long revision, Row added, Long removedId) {}

    /**
     * Rows keyed by id, which is also the revision that created them.
     */
    private final NavigableMap<Long, Row> rows = new TreeMap<>();
    /**
     * Live entries in insertion order.
     */
    private final LinkedHashMap<Long, KnowledgeEntry> current = new LinkedHashMap<>();
    private final NavigableMap<Long, Change> changes = new TreeMap<>();
    /**
     * Maps each retiring revision to the id of the row it retired; pruning reads it to drop old
     * rows.
     */
    private final NavigableMap<Long, Long> retirements = new TreeMap<>();
    /**
     * Counts open leases per captured revision.
     */
    private final NavigableMap<Long, Integer> retainedBaselines = new TreeMap<>();
    /**
     * Id of the current spy entry, or null.
     */
    private Long currentSpy;
    private long revision;
    private long oldestBaselineRevision;
    private long oldestChangeRevision;

    void add(KnowledgeEntry entry) {
        Objects.requireNonNull(entry);
        // The first entry gets revision 1; incrementExact throws on overflow instead of wrapping.
        long next = Math.incrementExact(revision);
        boolean spy = "spy_grimoire".equals(entry.source());
        Long removed = null;
        if (spy && currentSpy != null) {
            removed = currentSpy;
            var previous = rows.get(removed);
            // The old spy row keeps its creation revision and is retired at the new revision.
            rows.put(removed, new Row(previous.id(), previous.createdAt(), next, previous.value()));
            current.remove(removed);
            retirements.put(next, removed);
        }
        rows.put(next, new Row(next, next, null, entry));
        current.put(next, entry);
        changes.put(next, new Change(next, next, entry, removed));
        if (spy) {
            currentSpy = next;
        }
        revision = next;
    }

    public long revision() {
        return revision;
    }

    /** Keeps the revision baseline captured at creation retained until closed. */
    public final class ReadLease implements AutoCloseable {
        private final long capturedRevision;
        private boolean closed;

        private ReadLease(long capturedRevision) {
            this.capturedRevision = capturedRevision;
        }

        public long revision() {
            return capturedRevision;
        }

        public Row nextRowAfter(long entryId) {
            if (closed) throw new IllegalStateException("Closed knowledge read lease");
            return KnowledgeDeliveryHistory.this.nextRowAfter(entryId, capturedRevision);
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // Decrements the lease count and drops the key when the last lease at that revision
            // closes. A second close does nothing.
            retainedBaselines.compute(capturedRevision,
                    (ignored, count) -> count == 1 ? null : count - 1);
        }
    }

    public ReadLease retainBaseline() {
        // The lease count is incremented with addExact, so an overflowing count throws.
        retainedBaselines.merge(revision, 1, Math::addExact);
        return new ReadLease(revision);
    }

    public long oldestBaselineRevision() { return oldestBaselineRevision; }
    public long oldestChangeRevision() { return oldestChangeRevision; }

    /** Only the live entries, without retired ones. */
    List<KnowledgeEntry> currentEntries() {
        return List.copyOf(current.values());
    }

    /**
     * Because ids equal creation revisions, higherEntry returns the next row created after
     * entryId, or null when that row is newer than throughRevision. Retired but unpruned rows are
     * returned too; visibility is not checked here.
     */
    public Row nextRowAfter(long entryId, long throughRevision) {
        requireRetained(throughRevision, oldestBaselineRevision);
        var next = rows.higherEntry(entryId);
        return next == null || next.getKey() > throughRevision ? null : next.getValue();
    }

    /**
     * fromRevision must not be older than the change prune point, and throughRevision must lie
     * between fromRevision and the current revision.
     */
    public Change nextChangeAfter(long fromRevision, long throughRevision) {
        requireRetained(fromRevision, oldestChangeRevision);
        requireRetained(throughRevision, fromRevision);
        var next = changes.higherEntry(fromRevision);
        return next == null || next.getKey() > throughRevision ? null : next.getValue();
    }

    /**
     * An added row is reported only if still visible at throughRevision, and a removed id only if
     * that row was visible at basis. Example: basis 2, spy row 3 added and then retired at 5,
     * through 6. The change at 3 reports no added row, and the change at 5 reports no removed id,
     * so neither endpoint sees row 3.
     */
    public EndpointChange nextEndpointChangeAfter(long basis, long afterRevision, long throughRevision) {
        requireRetained(basis, oldestBaselineRevision);
        requireRetained(afterRevision, basis);
        var change = nextChangeAfter(afterRevision, throughRevision);
        if (change == null) {
            return null;
        }
        Row added = rows.get(change.addedId());
        Row removed = change.removedId() == null ? null : rows.get(change.removedId());
        return new EndpointChange(change.revision(),
                added != null && added.visibleAt(throughRevision) ? added : null,
                removed != null && removed.visibleAt(basis) ? removed.id() : null);
    }

    /**
     * Only retirements at or before the smaller of the required revision and the oldest open lease
     * are pruned. With required 10 and a lease at 7, rows retired through revision 7 are dropped
     * and later ones stay.
     */
    public void pruneRetiredThrough(long oldestRequiredRevision) {
        requireRetained(oldestRequiredRevision, oldestBaselineRevision);
        long retainedThrough = retainedBaselines.isEmpty() ? oldestRequiredRevision
                : Math.min(oldestRequiredRevision, retainedBaselines.firstKey());
        var expired = retirements.headMap(retainedThrough, true);
        expired.values().forEach(rows::remove);
        expired.clear();
        // Baseline reads older than this revision are rejected from now on.
        oldestBaselineRevision = retainedThrough;
    }

    /** Drops ordered change metadata while retaining the live materialized rows. */
    public void pruneChangesThrough(long oldestRequiredRevision) {
        // Clears changes through the given revision, inclusive; rows and live entries stay
        // untouched.
        requireRetained(oldestRequiredRevision, oldestChangeRevision);
        changes.headMap(oldestRequiredRevision, true).clear();
        oldestChangeRevision = oldestRequiredRevision;
    }

    /**
     * Valid range is [oldest, current revision]; anything outside it throws.
     */
    private void requireRetained(long requested, long oldest) {
        if (requested < oldest || requested > revision) {
            throw new IllegalArgumentException("Knowledge revision is outside the retained range");
        }
    }
}
