package net.dornerex.veiled.game.session.contract;

import java.io.IOException;

import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.game.session.state.MatchId;

public interface MatchAuditOutput {

    /**
     * Preparing returns a deferred write, and only its save() may throw IOException.
     */
    PreparedWrite prepare(MatchId matchId, long accepted, MatchAuditLog source);

    @FunctionalInterface
    interface PreparedWrite {
        void save() throws IOException;
    }
}
