/*
 * Turns the locked votes of one vote session into effective yes or no results and a pass decision.
 * evaluate judges the locks in sequence order. Each lock starts from its base intent, passes
 * through its ordinary modifier snapshots, is forced to NO if the voter is devoured, and may then
 * be cancelled by one unconsumed first-yes rule. Every state change is logged on the voter's
 * CountedVote row. resolveProgress and consumedBy each rerun the whole evaluation and read one
 * part of it.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectProvenance;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.CountedVote;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesVoteRule;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.LockedVote;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteChangeCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteEvaluation;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteEvaluationContext;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteModifierSnapshot;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteProgress;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteStateChange;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Evaluates locked votes sequentially in lock order.
 */
public final class VoteResolver {

    public VoteProgress resolveProgress(GameSession session, VoteSession vote) {
        return evaluate(session, vote).progress();
    }

    public VoteEvaluation evaluate(GameSession session, VoteSession vote) {
        Map<UUID, LockedVote> locks = vote.lockedVotes();
        VoteEvaluationContext context = new VoteEvaluationContext(session, vote.nominee(), locks);
        Map<UUID, EffectiveVoteState> effective = new LinkedHashMap<>();
        var orderedRows = new ArrayList<CountedVote>();
        // lockedVotes returns a Map.copyOf copy, which does not keep insertion order, so this sort
        // by sequence is what fixes the order of judging and of the rows.
        var orderedLocks = locks.values().stream()
                .sorted(java.util.Comparator.comparingLong(LockedVote::sequence))
                .toList();
        for (LockedVote lock : orderedLocks) {
            EffectiveVoteState state = lock.baseYes() ? EffectiveVoteState.YES : EffectiveVoteState.NO;
            List<VoteStateChange> changes = new ArrayList<>();
            List<FirstYesVoteRule> pendingConsumptions = new ArrayList<>();
            // First-yes rules wait until after the devoured check; the other snapshots run in
            // stored order, each seeing the state left by the one before.
            for (VoteModifierSnapshot snapshot : lock.modifierSnapshots()) {
                if (snapshot instanceof FirstYesVoteRule) {
                    continue;
                }
                EffectiveVoteState next = snapshot.modify(state, context);
                // Only real transitions are logged; a modifier that returns the same state leaves
                // no entry.
                if (next != state) {
                    changes.add(new VoteStateChange(state, next, snapshot.explainChange(state, next, context)));
                }
                state = next;
            }
            var devoured = session.statuses().find(session.player(lock.voter()), CoreStatuses.DEVOURED);
            // A devoured voter always ends here at NO, overriding every modifier above, and the
            // change is credited to the actor and ability stored on the status.
            if (devoured.isPresent() && state != EffectiveVoteState.NO) {
                EffectProvenance source = devoured.orElseThrow().source();
                changes.add(new VoteStateChange(
                        state,
                        EffectiveVoteState.NO,
                        new VoteChangeCause(
                                "devoured",
                                source.actor(),
                                null,
                                source.abilityId()
                        )
                ));
                state = EffectiveVoteState.NO;
            }
            if (state == EffectiveVoteState.YES) {
                // Rules are tried in priority then id order; the first one not yet marked consumed
                // in the session cancels the vote, and the break keeps any later rule unused for
                // this vote.
                for (FirstYesVoteRule rule : firstYesRules(lock)) {
                    if (session.voteEffects().consumed(rule)) {
                        continue;
                    }
                    changes.add(new VoteStateChange(
                            state,
                            EffectiveVoteState.NO,
                            new VoteChangeCause(
                                    "first_yes_cancelled",
                                    rule.source(),
                                    null,
                                    rule.abilityId()
                            )
                    ));
                    state = EffectiveVoteState.NO;
                    // The rule is not marked consumed here; it is only listed in the row's
                    // pendingConsumptions, which consumedBy returns.
                    pendingConsumptions.add(rule);
                    break;
                }
            }
            effective.put(lock.voter(), state);
            orderedRows.add(new CountedVote(
                    lock.voter(),
                    lock.intent(),
                    state,
                    lock.baseCause(),
                    changes,
                    pendingConsumptions
            ));
        }
        // Example: with 7 players counting toward the threshold, required is (7 + 1) / 2 = 4, so
        // four effective YES votes pass and three do not; voters without a lock are absent from
        // the map.
        int yes = (int) effective.values().stream().filter(value -> value == EffectiveVoteState.YES).count();
        int living = VoteThresholds.livingPlayers(session);
        int required = VoteThresholds.requiredYes(living);
        VoteProgress progress = new VoteProgress(effective, yes, living, required, yes >= required);
        return new VoteEvaluation(progress, orderedRows);
    }

    /**
     * Reruns the full evaluation and returns the first-yes rules the given voter's row would use
     * up, or an empty list when no row matches.
     */
    public List<FirstYesVoteRule> consumedBy(
            GameSession session,
            VoteSession vote,
            LockedVote locked
    ) {
        return evaluate(session, vote).votes().stream()
                .filter(row -> row.voter().equals(locked.voter()))
                .findFirst()
                .map(CountedVote::pendingConsumptions)
                .orElse(List.of());
    }

    private List<FirstYesVoteRule> firstYesRules(LockedVote locked) {
        return locked.modifierSnapshots().stream()
                .filter(FirstYesVoteRule.class::isInstance)
                .map(FirstYesVoteRule.class::cast)
                .sorted(java.util.Comparator.comparingInt(FirstYesVoteRule::priority)
                        .thenComparing(FirstYesVoteRule::id))
                .toList();
    }
}
