/*
 * Builds the candidate-value domains for auditor, apothecary and infiltrator readings. Each public
 * method returns a resumable domain. Given the session and request, it captures public-world
 * inputs for the observer and pairs them with a recipe record. The recipe's beginEnumeration then
 * runs a PublicWorldQuery and maps its answer to a value list. Steps are chained through ExactWork
 * map and then. Every recipe list starts with the request's true value, kept first by a
 * LinkedHashSet.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.content.role.synergy.RoleCapability;
import net.dornerex.veiled.game.history.meeting.VoteAuditResult;
import net.dornerex.veiled.game.history.query.MatchHistoryQueries;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.InputInformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.LiteralInputs;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.domain.WorldRecipeInputs;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

public final class InvestigationInformationDomains {
    private InvestigationInformationDomains() {}

    public static InformationDomain voteAudit(UUID target, int selectedRound) {
        return InputInformationDomain.resumable((s, request) -> {
            var votes = new MatchHistoryQueries(s.ledger()).votesBy(selectedRound, target);
            // With no recorded votes the domain is fixed to NO_VOTES and completes at once,
            // skipping the world capture.
            if (votes.isEmpty()) {
                return ExactWork.completed(new LiteralInputs(
                        List.of(VoteAuditResult.NO_VOTES.value())));
            }
            // shownYes is true when at least one vote locked as YES.
            boolean shownYes = votes.stream().anyMatch(v -> v.lockedIntent() == VoteIntent.YES);
            // exhausted is true when some vote locked YES from a player who was dead at lock and
            // had no base yes.
            boolean exhausted = votes.stream().anyMatch(v ->
                    !v.aliveAtLock() && !v.baseYes() && v.lockedIntent() == VoteIntent.YES);
            VoteAudit recipe = new VoteAudit(target, request.mechanicalValue(), shownYes, exhausted);
            return PublicWorldQuery.beginCapture(s, request.observer(), Set.of())
                    .map(input -> new WorldRecipeInputs(input, recipe));
        });
    }

    private record VoteAudit(UUID target, InformationValue truth, boolean shownYes,
                             boolean exhausted) implements WorldRecipeInputs.Recipe {
        /**
         * modifier is the query's answer to whether the target's role before the night has any
         * vote modifiers.
         */
        @Override public ExactWork<List<InformationValue>> beginEnumeration(PublicWorldQuery.Inputs input) {
            return new PublicWorldQuery(input).roleBeforeNight(target,
                    role -> !role.voteModifiers().isEmpty()).beginWork().map(modifier -> {
                var values = new LinkedHashSet<InformationValue>();
                values.add(truth);
                // Trace: with modifier and exhausted both false, only MATCHED joins the truth.
                // With modifier true and shownYes false, only DIFFERED joins. When exhausted is
                // true, DIFFERED is added and MATCHED never is.
                if (modifier || exhausted) values.add(VoteAuditResult.DIFFERED.value());
                if (!exhausted && (shownYes || !modifier)) {
                    values.add(VoteAuditResult.MATCHED.value());
                }
                return List.copyOf(values);
            });
        }
    }

    public static InformationDomain apothecary() {
        return InputInformationDomain.resumable((s, request) -> {
            // The true value is stored in the recipe so it leads the enumerated list.
            Apothecary recipe = new Apothecary(request.mechanicalValue());
            return PublicWorldQuery.beginCapture(s, request.observer(), Set.of())
                    .map(input -> new WorldRecipeInputs(input, recipe));
        });
    }

    private record Apothecary(InformationValue truth) implements WorldRecipeInputs.Recipe {
        @Override public ExactWork<List<InformationValue>> beginEnumeration(PublicWorldQuery.Inputs input) {
            // producer is the query's answer to whether some seated player could hold a role that
            // applies POISONED or DEVOURED. "yes" is offered only then, while "no" is offered in
            // every case.
            return new PublicWorldQuery(input).somePlayer(input.seats(), role ->
                    RoleCapabilities.has(role, input.content(), RoleCapability.APPLIES_POISONED)
                            || RoleCapabilities.has(role, input.content(),
                            RoleCapability.APPLIES_DEVOURED)).beginWork().map(producer -> {
                var values = new LinkedHashSet<InformationValue>();
                values.add(truth);
                values.add(InformationValue.yesNo(false));
                if (producer) values.add(InformationValue.yesNo(true));
                return List.copyOf(values);
            });
        }
    }

    public static InformationDomain infiltrator(UUID target) {
        return InputInformationDomain.resumable((s, request) -> {
            InformationValue truth = request.mechanicalValue();
            // Role ids are sorted so roles are tested in a stable order. Seats keep seat order,
            // which later fixes the order of single-player candidates.
            List<String> roles = s.possibleRoleIds().stream().sorted().toList();
            List<UUID> seats = s.playersBySeat().stream().map(p -> p.id()).toList();
            // The round comes from the session when the domain is built. A value of 0 drops
            // NOT_FIRST_NIGHT abilities in addActions.
            int selectedRound = s.round();
            var alive = PublicInformationDomains.beginAliveBeforeNight(s, selectedRound);
            // The capture and the alive-before-night set are combined. livingBeforeNight is the
            // seat list filtered to players alive before the night, still in seat order.
            return PublicWorldQuery.beginCapture(s, request.observer(), Set.of())
                    .then(input -> alive.map(nightAlive -> new WorldRecipeInputs(input,
                            new Infiltrator(target, truth, roles, seats.stream()
                                    .filter(nightAlive::contains).toList(), selectedRound))));
        });
    }

    private record Infiltrator(UUID target, InformationValue truth, List<String> roles,
                               List<UUID> livingBeforeNight,
                               int selectedRound) implements WorldRecipeInputs.Recipe {
        /**
         * The copies make the recipe's lists unmodifiable and independent of the lists passed in.
         */
        private Infiltrator {
            roles = List.copyOf(roles);
            livingBeforeNight = List.copyOf(livingBeforeNight);
        }

        @Override public ExactWork<List<InformationValue>> beginEnumeration(PublicWorldQuery.Inputs input) {
            // Keeps each role id the target could have held before the night, testing the ids one
            // by one through DomainSearch.filter.
            return DomainSearch.filter(roles.iterator(), id -> new PublicWorldQuery(input)
                    .roleBeforeNight(target, role -> role.id().equals(id))
                    .beginWork(), id -> id).map(possible -> {
                var values = new LinkedHashSet<InformationValue>();
                values.add(truth);
                for (String id : possible)
                    addActions(input, input.content().role(id), values);
                return List.copyOf(values);
            });
        }

        private void addActions(PublicWorldQuery.Inputs input, RoleDefinition role,
                LinkedHashSet<InformationValue> values) {
            // Only active night abilities count. A NOT_FIRST_NIGHT ability is dropped when
            // selectedRound is 0, so at round 0 a role with only such an ability has an empty
            // list.
            List<AbilityDefinition> actions = role.abilityIds().stream()
                    .map(input.content()::ability)
                    .filter(a -> a.trigger() == AbilityTrigger.ACTIVE_NIGHT)
                    .filter(a -> a.availabilityRule() != AbilityAvailability.NOT_FIRST_NIGHT || selectedRound > 0)
                    .toList();
            // A role with no usable night action contributes the empty player list.
            if (actions.isEmpty()) values.add(InformationValue.players(List.of()));
            // Target candidates are only derived when the role has exactly one night action.
            if (actions.size() != 1) return;
            AbilityDefinition ability = actions.getFirst();
            // An optional action, or one allowing zero players, also adds the empty list.
            if (ability.choiceRequirement() == ChoiceRequirement.OPTIONAL
                    || ability.targetSpec().maximumPlayers() == 0) {
                values.add(InformationValue.players(List.of()));
            }
            // Only the two living-player target rules produce named candidates; any other rule
            // stops with what was already added.
            if (ability.targetRule() != TargetRules.OTHER_LIVING_PLAYER
                    && ability.targetRule() != TargetRules.LIVING_PLAYER) return;
            // Each candidate becomes a one-player list in seat order. The target itself is skipped
            // unless the ability allows self-targeting.
            for (UUID candidate : livingBeforeNight) {
                if (candidate.equals(target) && !ability.targetSpec().allowSelf()) continue;
                values.add(InformationValue.players(List.of(candidate)));
            }
        }
    }
}
