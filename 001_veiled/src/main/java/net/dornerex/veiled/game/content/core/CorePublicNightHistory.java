/*
 * Builds a resumable information domain from the public record of the current night. It combines a
 * world capture over every round so far with night inputs replayed from the session ledger and the
 * lethal-policy grants for the possible roles. beginInputs takes the cheap snapshots up front:
 * seats, executions with their yes voters, and nominators who voted yes. It then returns an
 * ExactWork that walks the ledger twice under a budget, first for night deferrals and then for
 * deaths, revivals and choices. advance must return true before completedValue may be read, and
 * coroner chains that work after the world capture so both finish through one handle.
 */
package net.dornerex.veiled.game.content.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.history.life.RevivalRecord;
import net.dornerex.veiled.game.knowledge.information.domain.DomainInputs;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.InputInformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.PublicNightDomainInputs;
import net.dornerex.veiled.game.knowledge.information.publicmodel.HistoryPrefix;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicNightInputs;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.night.NightDeferralService;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

final class CorePublicNightHistory {
    private CorePublicNightHistory() {
    }

    /**
     * The capture is started once per call, and the returned domain hands back that same ExactWork
     * for every request, ignoring both arguments. Budgeted progress made through one request
     * therefore carries over to the next.
     */
    static InformationDomain coroner(GameSession session, UUID observer) {
        var grants = CorePublicLethalPolicies.grants(session.content(), session.possibleRoleIds());
        var night = beginInputs(session);
        // rangeClosed includes the current round, so round 3 yields {0, 1, 2, 3}.
        Set<Integer> rounds = IntStream.rangeClosed(0, session.round()).boxed().collect(Collectors.toSet());
        // The world capture runs first, and its result is paired through map with the night inputs
        // and the grants to form the domain inputs.
        ExactWork<DomainInputs> frozen = PublicWorldQuery.beginCapture(session, observer, Set.of(), rounds)
                .then(world -> night.map(captured -> new PublicNightDomainInputs(captured, world, grants)));
        return InputInformationDomain.resumable((current, request) -> frozen);
    }

    private static ExactWork<PublicNightInputs> beginInputs(GameSession session) {
        int round = session.round();
        // There are two separate cursors over the same ledger because the deferral walk must
        // finish before previousResolvedRound is known, and the second walk's filters depend on
        // that value.
        HistoryPrefix deferrals = new HistoryPrefix(session.ledger());
        HistoryPrefix history = new HistoryPrefix(session.ledger());
        List<UUID> seats = session.playersBySeat().stream().map(GamePlayer::id).toList();
        // Executions are read once at construction, and each is paired with the players
        // SelectedRoleState counts as voting yes for it.
        List<PublicNightInputs.Execution> executions = session.ledger().successfulExecutionsInRound(round).stream()
                .map(execution -> new PublicNightInputs.Execution(
                        execution.player(), SelectedRoleState.yesVoters(session, execution))).toList();
        // This is filled only when the round had at least one successful execution. A voter
        // qualifies if their base vote was yes and they also nominated in this round. Order
        // follows the ledger's vote order, and a voter appears once however many votes they cast.
        LinkedHashSet<UUID> flohCompliant = new LinkedHashSet<>();
        if (!executions.isEmpty()) {
            Set<UUID> nominators = session.ledger().nominationsInRound(round).stream()
                    .map(record -> record.nominator()).collect(Collectors.toSet());
            session.ledger().votesInRound(round).stream()
                    .filter(vote -> vote.baseYes() && nominators.contains(vote.voter()))
                    .map(vote -> vote.voter()).forEach(flohCompliant::add);
        }
        return new ExactWork<>() {
            private final LinkedHashSet<Integer> deferredRounds = new LinkedHashSet<>();
            private final LinkedHashSet<UUID> aliveBefore = new LinkedHashSet<>(seats);
            private final LinkedHashSet<UUID> aliveBeforePrevious = new LinkedHashSet<>(seats);
            private final LinkedHashSet<UUID> victims = new LinkedHashSet<>();
            private final LinkedHashSet<UUID> daytimeVictims = new LinkedHashSet<>();
            private final LinkedHashMap<UUID, UUID> choices = new LinkedHashMap<>();
            // MIN_VALUE marks that the previous resolved round has not been derived yet.
            private int previousResolvedRound = Integer.MIN_VALUE;
            private PublicNightInputs result;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                // Once the result exists, later calls return true without spending any more
                // budget.
                if (result != null) {
                    return true;
                }
                // A false from visit means the budget ran out mid-walk. advance then returns false
                // and enters this step again on the next call; deferredRounds is a set, so a round
                // added twice is kept once.
                if (!deferrals.visit(budget, fact -> {
                    if (fact.value() instanceof NightDeferralService.NightDeferred deferred) {
                        deferredRounds.add(deferred.round());
                    }
                })) {
                    return false;
                }
                // This is derived only once, after every deferral has been seen. Example: in round
                // 5 with nights 4 and 3 deferred, it steps 4, 3, 2 and settles on 2; in round 0
                // with nothing deferred it is -1.
                if (previousResolvedRound == Integer.MIN_VALUE) {
                    // Step back past rounds whose night was deferred.
                    previousResolvedRound = round - 1;
                    while (deferredRounds.contains(previousResolvedRound)) {
                        previousResolvedRound--;
                    }
                }
                // The history walk needs previousResolvedRound fixed, since visit compares fact
                // rounds against it.
                if (!history.visit(budget, this::visit)) {
                    return false;
                }
                // daytimeVictims is copied into an immutable list, while the other collections are
                // passed as they are.
                result = new PublicNightInputs(round, previousResolvedRound, seats, victims, aliveBefore,
                        aliveBeforePrevious, List.copyOf(daytimeVictims), executions, choices, flohCompliant);
                return true;
            }

            // Facts arrive in ledger order, so a death followed by a revival leaves the player in
            // both alive sets. aliveBefore ends as the players alive when the current night's
            // resolution begins, and aliveBeforePrevious is the same for previousResolvedRound.
            private void visit(RecordedFact<?> fact) {
                int factRound = fact.context().round();
                // Any phase other than NIGHT_RESOLUTION counts as day here.
                boolean night = fact.context().phase() == MatchPhase.NIGHT_RESOLUTION;
                switch (fact.value()) {
                    case DeathRecord death -> {
                        if (factRound == round && night) {
                            victims.add(death.victim());
                        }
                        if (factRound == round && !night) {
                            daytimeVictims.add(death.victim());
                        }
                        // Example for round 4: a death in round 3, or during round 4's day, is
                        // removed. A death in round 4's night stays in aliveBefore and is only
                        // listed in victims.
                        if (factRound < round || factRound == round && !night) {
                            aliveBefore.remove(death.victim());
                        }
                        if (factRound < previousResolvedRound
                                || factRound == previousResolvedRound && !night) {
                            aliveBeforePrevious.remove(death.victim());
                        }
                    }
                    case RevivalRecord revival -> {
                        if (factRound < round || factRound == round && !night) {
                            aliveBefore.add(revival.target());
                        }
                        if (factRound < previousResolvedRound
                                || factRound == previousResolvedRound && !night) {
                            aliveBeforePrevious.add(revival.target());
                        }
                    }
                    // Only a daytime public action in the current round with ability id
                    // moonchild_choice and a player target is kept. A later choice by the same
                    // actor replaces the earlier one in the map.
                    case PublicActionRecord action
                            when factRound == round
                            && !night
                            && action.abilityId().equals("moonchild_choice")
                            && action.target() instanceof AbilityTarget.PlayerTarget target -> choices.put(
                            action.actor(), target.playerId());
                    default -> {
                    }
                }
            }

            @Override
            public PublicNightInputs completedValue() {
                // Reading the value before advance has returned true is a usage error.
                if (result == null) {
                    throw new IllegalStateException("Night capture is incomplete");
                }
                return result;
            }
        };
    }
}
