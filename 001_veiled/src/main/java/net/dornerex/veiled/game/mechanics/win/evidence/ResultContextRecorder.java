/*
 * Adds context facts to the session ledger for a win evaluation, in three passes run in order. The
 * first records pending vendettas for claims blocked by vendetta_pending. The second records
 * unfinished general or hitman objectives when there is no decision and at most three players are
 * alive. The third records devoured win rules of players whose abilities are dud. A record is
 * written only the first time this recorder instance sees an equal one, so repeated evaluations
 * add no duplicates.
 */
package net.dornerex.veiled.game.mechanics.win.evidence;

import java.util.HashSet;
import java.util.Set;

import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.ResultContextRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.mechanics.win.model.BlockedWinClaim;
import net.dornerex.veiled.game.mechanics.win.model.WinEvaluation;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class ResultContextRecorder {
    /**
     * Records already written by this instance, compared by ResultContextRecord equality; the set
     * is never cleared.
     */
    private final Set<ResultContextRecord> recorded = new HashSet<>();

    public void record(GameSession session, WinEvaluation evaluation) {
        java.util.List<RecordedFact<?>> facts = session.ledger().timeline();
        for (BlockedWinClaim blocked : evaluation.blockedClaims()) {
            // Each blocked claim carrying this blocker rescans the whole timeline, so every
            // unresolved Retaliation is recorded against each such claim.
            if (blocked.blockers().stream().anyMatch(blocker -> blocker.id().equals("vendetta_pending"))) {
                for (RecordedFact<?> fact : facts) {
                    if (!(fact.value() instanceof SelectedRoleState.Retaliation retaliation)) {
                        continue;
                    }
                    // A retaliation counts as resolved when any fact anywhere in the timeline
                    // holds a RetaliationResolved with an equal commitment, before or after it.
                    boolean resolved = facts.stream().anyMatch(other -> other.value()
                            instanceof SelectedRoleState.RetaliationResolved resolution
                            && resolution.commitment().equals(retaliation));
                    if (resolved) {
                        continue;
                    }
                    GamePlayer owner = session.findPlayer(retaliation.source());
                    // Retaliations whose source player the session cannot find are skipped.
                    if (owner != null) {
                        append(session, new ResultContextRecord(
                                ResultContextRecord.Kind.VENDETTA_HOLD,
                                HistoricalIdentity.from(owner),
                                blocked.claim().ownerIdentity() == null ? java.util.List.of() : java.util.List.of(blocked.claim().ownerIdentity()),
                                java.util.List.of(fact.id()),
                                blocked.claim().ruleId()
                        ));
                    }
                }
            }
        }

        // Final-three context needs no decision, three or fewer living players and no
        // standard_bad_final_three candidate. Example: three alive with no decision gives records,
        // while four alive gives none.
        long living = session.players().stream().filter(GamePlayer::alive).count();
        boolean anotherEnding = evaluation.candidates().stream().anyMatch(claim -> claim.ruleId().equals("standard_bad_final_three"));
        if (evaluation.decision().isEmpty() && living <= 3L && !anotherEnding) {
            for (GamePlayer player : session.playersBySeat()) {
                // Dead players, players without a role and players with dud abilities add nothing
                // here.
                if (!player.alive() || player.role() == null
                        || session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES)) {
                    continue;
                }
                String role = player.role().functionalDefinition().id();
                // The general maps to GENERAL_OBJECTIVE with rule id general_deadline and the
                // hitman to HITMAN_UNFINISHED with hitman_contract_complete; every other role
                // gives null and is skipped.
                ResultContextRecord.Kind kind = role.equals("general")
                        ? ResultContextRecord.Kind.GENERAL_OBJECTIVE
                        : role.equals("hitman") ? ResultContextRecord.Kind.HITMAN_UNFINISHED : null;
                if (kind != null) {
                    append(session, new ResultContextRecord(
                            kind,
                            HistoricalIdentity.from(player),
                            java.util.List.of(),
                            java.util.List.of(),
                            role.equals("general") ? "general_deadline" : "hitman_contract_complete"
                    ));
                }
            }
        }

        for (GamePlayer player : session.playersBySeat()) {
            // Only players with a role and a DUD_ABILITIES flag are considered, and only through a
            // status with id devoured. A dud flag that comes from any other status records
            // nothing.
            if (player.role() == null || !session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES)) {
                continue;
            }
            net.dornerex.veiled.game.mechanics.status.StatusInstance source = player.statuses().stream()
                    .filter(status -> status.definition().id().equals("devoured"))
                    .findFirst()
                    .orElse(null);
            if (source == null) {
                continue;
            }
            // The credited actor is the provenance actor of the devoured status; the player is
            // skipped if that actor cannot be found.
            GamePlayer actor = session.findPlayer(source.source().actor());
            if (actor == null) {
                continue;
            }
            for (RoleWinRule rule : player.role().functionalDefinition().winRules()) {
                // One record is made per win rule not marked UNAFFECTED, naming the devouring
                // actor with the dud player as subject.
                if (rule.dudPolicy() == RoleEffectDudPolicy.UNAFFECTED) {
                    continue;
                }
                append(session, new ResultContextRecord(
                        ResultContextRecord.Kind.ABILITY_DEVOURED,
                        HistoricalIdentity.from(actor),
                        java.util.List.of(HistoricalIdentity.from(player)),
                        java.util.List.of(),
                        rule.id()
                ));
            }
        }
    }

    private void append(GameSession session, ResultContextRecord record) {
        // Set.add returns false for an equal record, so only new records reach the ledger.
        if (recorded.add(record)) {
            session.ledger().causalFact(session.factContext(), record);
        }
    }
}
