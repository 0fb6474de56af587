/*
 * Contract for writing match audit entries: prepare binds a match id, a long count and a log into
 * a deferred write, and save may throw IOException.
 */
package net.dornerex.veiled.game.session.contract;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.dornerex.veiled.debug.AuditEntry;

import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.game.session.state.MatchId;

public interface MatchAuditOutput {

    PreparedWrite prepare(MatchId matchId, long accepted, MatchAuditLog source);

    void save(Path path, List<AuditEntry> entries) throws IOException;

    @FunctionalInterface
    interface PreparedWrite {
        void save() throws IOException;
    }
}
