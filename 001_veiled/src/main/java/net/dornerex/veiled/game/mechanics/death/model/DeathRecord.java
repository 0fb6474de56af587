/*
 * Immutable history entry for one death: who died, why, when, from which sources, the victim's
 * role snapshot and the batch with living counts before and after it. Shorter constructors fill
 * absent fields with defaults, and two queries scan the sources to classify the death.
 */
package net.dornerex.veiled.game.mechanics.death.model;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.session.state.MatchPhase;

public record DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase, List<DeathSource> sources,
    RoleSnapshot victimRole, long batchId, int livingBeforeBatch, int livingAfterBatch, DeathEventId eventId,
    MatchPhase logicalPhase) implements HistoryFact {
    /**
     * logicalPhase defaults to the actual phase when not given.
     */
    public DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase, List<DeathSource> sources,
            RoleSnapshot victimRole, long batchId, int livingBeforeBatch, int livingAfterBatch, DeathEventId eventId) {
        this(victim, cause, round, phase, sources, victimRole, batchId, livingBeforeBatch, livingAfterBatch, eventId, phase);
    }
    public DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase, List<DeathSource> sources) {
        // Unknown batch id and living counts become -1, role and event id null.
        this(victim, cause, round, phase, sources, null, -1L, -1, -1, null);
    }
    public DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase, List<DeathSource> sources,
            RoleSnapshot victimRole, int livingBeforeBatch, int livingAfterBatch) {
        this(victim, cause, round, phase, sources, victimRole, -1L, livingBeforeBatch, livingAfterBatch, null);
    }
    public DeathRecord(UUID victim, DeathCause cause, int round, MatchPhase phase, List<DeathSource> sources,
            RoleSnapshot victimRole, long batchId, int livingBeforeBatch, int livingAfterBatch) {
        this(victim, cause, round, phase, sources, victimRole, batchId, livingBeforeBatch, livingAfterBatch, null);
    }
    /**
     * Copies sources so later edits to the caller's list don't show through; List.copyOf rejects a
     * null list or null entries.
     */
    public DeathRecord { sources = List.copyOf(sources); }
    public boolean causedByInstigatorKill() { return sources.stream().anyMatch(s -> s.attackKind() == AttackKind.DEMON_NIGHT_KILL); }
    /**
     * True if any source's actor is on the good team, whatever its attack kind.
     */
    public boolean causedByGoodAbility() { return sources.stream().anyMatch(s -> s.actorTeam() == Team.GOOD); }
}
