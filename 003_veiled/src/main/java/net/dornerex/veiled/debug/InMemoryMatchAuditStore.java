/*
 * Keeps audit entries in a list instead of writing files. Every save overload and each prepared
 * write append the log's entries and ignore path, match ID and seed; entries() returns a copy.
 */
package net.dornerex.veiled.debug;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.session.state.MatchId;

public final class InMemoryMatchAuditStore extends MatchAuditStore {
    private final List<AuditEntry> entries = new ArrayList<>();

    public InMemoryMatchAuditStore() {
        // The null directory is never read, because every method that would resolve a path is
        // overridden.
        super(null);
    }

    @Override public void save(long seed, MatchAuditLog log) { entries.addAll(log.entries()); }
    @Override public void save(MatchId matchId, long seed, MatchAuditLog log) { entries.addAll(log.entries()); }
    @Override public void save(Path path, MatchAuditLog log) { entries.addAll(log.entries()); }
    @Override public void save(Path path, List<AuditEntry> entries) { this.entries.addAll(entries); }

    @Override
    public PreparedWrite prepare(MatchId matchId, long seed, MatchAuditLog log) {
        List<AuditEntry> snapshot = log.entries();
        // The entry list is taken when prepare is called and appended only when the returned write
        // runs.
        return () -> entries.addAll(snapshot);
    }

    public List<AuditEntry> entries() { return List.copyOf(entries); }
}
