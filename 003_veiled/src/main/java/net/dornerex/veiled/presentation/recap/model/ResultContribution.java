/*
 * Immutable record of one event's part in a match result: who acted, who was affected, which facts
 * support it, and what kind of effect it had.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;

import net.dornerex.veiled.game.history.role.HistoricalIdentity;

public record ResultContribution(
        long eventId,
        String presentationId,
        Kind kind,
        HistoricalIdentity actor,
        List<HistoricalIdentity> subjects,
        List<Long> evidenceFactIds
) {
    /**
     * Both lists are copied, so later changes to the caller's lists don't reach the record; a null
     * list or null element throws NullPointerException.
     */
    public ResultContribution {
        subjects = List.copyOf(subjects);
        evidenceFactIds = List.copyOf(evidenceFactIds);
    }

    public enum Kind {
        SUCCESSION, TRANSFER, WIN_BLOCKED, WIN_RELEASED, EXECUTION_PREVENTED,
        ACTION_DEFERRED, OBJECTIVE_CHANGED, REGISTRATION_USED, DECISIVE_CLAIM
    }
}
