/*
 * Declares queries over a match's history: one combined timeline of recorded facts, alongside
 * separate typed lists for each kind of record, such as deaths, votes and role changes.
 * Implementations decide how records are stored and ordered. The interface fixes only the return
 * types.
 */
package net.dornerex.veiled.game.history;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.role.PlayerInitialState;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;

public interface HistoryView {
    /**
     * The wildcard type lets a single list mix facts of every kind, unlike the typed per-kind
     * lists below.
     */
    List<RecordedFact<?>> timeline();

    List<DeathRecord> deaths();

    List<ExecutionRecord> executions();

    List<PlayerInitialState> initialPlayers();

    List<KnowledgeGrantRecord> knowledgeGrants();

    List<NightLethalAttemptRecord> lethalAttempts();

    List<NominationRecord> nominations();

    /**
     * This returns an Optional rather than a list, so at most one outcome is exposed, and its
     * absence shows as an empty Optional.
     */
    Optional<MatchOutcomeRecord> outcome();

    List<RoleChangeRecord> roleChanges();

    List<NightStatusApplicationRecord> statusApplications();

    List<VoteOutcomeRecord> voteOutcomes();

    List<VoteRecord> votes();
}
