/*
 * Immutable ledger entry for one finalized death: cause, round and phase, sources, the victim's
 * role before death, and the batch id and living counts shared by every death finalized together.
 */
package net.dornerex.veiled.game.death;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.role.Team;

public record DeathRecord(
        UUID victim,
        DeathCause cause,
        int round,
        MatchPhase phase,
        List<DeathSource> sources,
        RoleSnapshot victimRole,
        long batchId,
        int livingBeforeBatch,
        int livingAfterBatch
) {
    /**
     * No role snapshot, and batch id and both living counts are -1, so batch queries treat all
     * such records as one batch -1.
     */
    public DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase,
                       List<DeathSource> sources) {
        this(victim, cause, round, phase, sources, null, -1L, -1, -1);
    }

    /**
     * Keeps the role and living counts but leaves batchId at -1.
     */
    public DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase,
                       List<DeathSource> sources, RoleSnapshot victimRole,
                       int livingBeforeBatch, int livingAfterBatch) {
        this(victim, cause, round, phase, sources, victimRole, -1L, livingBeforeBatch, livingAfterBatch);
    }

    /**
     * Copies sources so later changes to the caller's list cannot alter the record; List.copyOf
     * also rejects a null list or null elements.
     */
    public DeathRecord {
        sources = List.copyOf(sources);
    }

    /**
     * True if any single source is a DEMON_NIGHT_KILL, even when other sources also contributed.
     */
    public boolean causedByInstigatorKill() {
        return sources.stream().anyMatch(source -> source.attackKind() == AttackKind.DEMON_NIGHT_KILL);
    }

    public boolean causedByGoodAbility() {
        return sources.stream().anyMatch(source -> source.actorTeam() == Team.GOOD);
    }
}
