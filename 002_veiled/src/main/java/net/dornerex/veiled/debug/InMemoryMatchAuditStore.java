/*
 * Keeps audit entries in memory instead of writing files. Each save overload appends the log's
 * entries to one list and ignores the seed, match id or path it is given. entries() returns a copy
 * of that list.
 */
package net.dornerex.veiled.debug;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.MatchId;

public final class InMemoryMatchAuditStore extends MatchAuditStore {
    private final List<AuditEntry> entries = new ArrayList<>();

    public InMemoryMatchAuditStore() {
        // The null directory is never resolved, because all three save overloads are overridden.
        super(null);
    }

    @Override
    public void save(long seed, MatchAuditLog log) {
        entries.addAll(log.entries());
    }

    @Override
    public void save(MatchId matchId, long seed, MatchAuditLog log) {
        entries.addAll(log.entries());
    }

    @Override
    public void save(Path path, MatchAuditLog log) {
        entries.addAll(log.entries());
    }

    public List<AuditEntry> entries() {
        return List.copyOf(entries);
    }
}
