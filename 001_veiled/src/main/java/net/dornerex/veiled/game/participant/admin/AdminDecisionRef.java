/*
 * Identifies one decision an admin may answer, as one of three sealed kinds. Each kind carries the
 * match and owner, plus the fields later used to detect staleness, such as round, window, role
 * generation and life revision.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.UUID;

public sealed interface AdminDecisionRef permits AdminDecisionRef.Night, AdminDecisionRef.Prompt,
        AdminDecisionRef.Deferred {
    UUID matchId();

    UUID owner();

    enum NightKind {
        ABILITY,
        COLLECTIVE
    }

    record Night(
            UUID matchId,
            UUID owner,
            NightKind kind,
            UUID instanceId,
            UUID windowId,
            int round,
            int roleGeneration,
            long lifeRevision
    ) implements AdminDecisionRef {
    }

    record Prompt(UUID matchId, UUID owner, UUID promptId, int acquiredRoleGeneration) implements AdminDecisionRef {
    }

    record Deferred(UUID matchId, UUID owner, UUID choiceId, int acquiredRoleGeneration) implements AdminDecisionRef {
    }
}
