/*
 * Keeps retrying the saves of a finished match's audit log and narrative until both succeed. Each
 * attempt tries only the steps not yet done and marks a step done once it succeeds. It returns the
 * first failure, with any later one attached as suppressed, or null. complete and pendingSteps
 * report what remains, using flags kept between calls.
 */
package net.dornerex.veiled.game;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.debug.MatchAuditStore;

public final class DetachedMatchCleanup {
    private final MatchId matchId;
    private final long seed;
    private final MatchAuditStore auditStore;
    private final MatchAuditLog auditLog;
    private final PendingNarrativeWrite narrative;
    private boolean auditSaved;
    private boolean narrativeSaved;

    DetachedMatchCleanup(MatchId matchId, long seed, MatchAuditStore auditStore, MatchAuditLog auditLog,
            PendingNarrativeWrite narrative) {
        this.matchId = matchId;
        this.seed = seed;
        this.auditStore = auditStore;
        this.auditLog = auditLog;
        this.narrative = narrative;
        // A null narrative counts as already saved, so attempt never calls save on it.
        this.narrativeSaved = narrative == null;
    }

    public MatchId matchId() {
        return matchId;
    }

    public RuntimeException attempt() {
        RuntimeException failure = null;
        if (!auditSaved) {
            try {
                auditStore.save(matchId, seed, auditLog);
                auditSaved = true;
            } catch (IOException | RuntimeException exception) {
                failure = new IllegalStateException("Could not save audit log for match " + matchId, exception);
            }
        }
        if (!narrativeSaved) {
            try {
                narrative.save();
                narrativeSaved = true;
            } catch (IOException | RuntimeException exception) {
                RuntimeException next =
                        new IllegalStateException("Could not save narrative for match " + matchId, exception);
                // The narrative save is still tried when the audit save failed, and both failures
                // are reported together.
                if (failure == null) failure = next;
                else failure.addSuppressed(next);
            }
        }
        return failure;
    }

    public boolean complete() {
        return auditSaved && narrativeSaved;
    }

    public List<String> pendingSteps() {
        var result = new ArrayList<String>();
        if (!auditSaved) result.add("audit");
        if (!narrativeSaved) result.add("narrative");
        return List.copyOf(result);
    }
}
