/*
 * Registers five night abilities through AbilityBuilders, all resolving at the CONTROL step with
 * one use that resets each night. Each resolver reads the chosen players from the intent and
 * writes at most one effect or causal fact to the output, then returns true. The snake charmer and
 * apprentice resolvers act only when the target's current role or team matches their condition.
 * The misdirector, collector and guard resolvers always record a SelectedRoleState fact stamped
 * with round data for later steps to read.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.role.PairedRoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.TeamChangeEffect;

public final class RoleControlAbilities {

    private RoleControlAbilities() {
    }

    public static void register() {
        // Choosing an instigator swaps roles: the actor takes the target's role, the target becomes a lunatic.
        AbilityBuilders.requiredNightAction("snake_charmer_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            // getFirst expects at least one explicit player, which the single-player target spec
            // supplies; an empty list would throw here.
            UUID target = intent.target().explicitPlayers().getFirst();
            RoleDefinition selected = context.player(target).role().definition();
            // If the target is not an instigator, nothing is emitted, but the resolver still
            // returns true.
            if (selected.archetype() == RoleArchetype.INSTIGATOR) {
                // The actor's and target's role generations are read at resolution time and travel
                // with the role ids, so the transform carries both players' current role
                // instances.
                out.pairedTransform(new PairedRoleTransformEffect(
                        intent.actorId(), intent.actorId(), context.player(intent.actorId()).role().definition().id(),
                        selected.id(), target, selected.id(), "lunatic", "snake_charmer",
                        context.player(intent.actorId()).roleGeneration(), context.player(target).roleGeneration()));
            }
            return true;
        });

        // Usable while neutral; adopts the team of the first non-neutral player chosen.
        AbilityBuilders.requiredNightAction("apprentice_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), context -> context.actor().effectiveTeam() == Team.NEUTRAL, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            UUID target = intent.target().explicitPlayers().getFirst();
            // Uses the target's effective team at resolution. A neutral target yields no change,
            // so the apprentice stays neutral and the availability check lets it choose again on
            // the next night.
            Team team = context.player(target).effectiveTeam();
            if (team != Team.NEUTRAL) {
                out.changeTeam(new TeamChangeEffect(intent.actorId(), intent.actorId(), team, "apprentice"));
            }
            return true;
        });

        AbilityBuilders.requiredNightAction("misdirector_redirect", TargetRules.exactlyLivingPlayers(2, true), TargetSpec.exactlyPlayers(2, true, true), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            // The two-player rule and spec guarantee a list of exactly two, and ORDERED_TARGETS
            // makes the order meaningful: index 0 and index 1 fill different slots of the
            // redirect.
            List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
            // The redirect is stamped for the round after the selected one; for example, selected
            // round 3 gives round 4.
            out.causalFact(new SelectedRoleState.Redirect(intent.actorId(), targets.get(0), targets.get(1), context.selectedRound() + 1));
            return true;
        }, RuleConcept.ORDERED_TARGETS);

        AbilityBuilders.requiredNightAction("collector_copy", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            // Collection takes the selected round before the session's current round; the Guard
            // fact below takes the same two values in the opposite order.
            out.causalFact(new SelectedRoleState.Collection(intent.actorId(), intent.target().explicitPlayers().getFirst(), context.selectedRound(), context.session().round(), context.executionId()));
            return true;
        });

        AbilityBuilders.requiredNightAction("vigilant_guard", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            out.causalFact(new SelectedRoleState.Guard(intent.actorId(), intent.target().explicitPlayers().getFirst(), context.session().round(), context.selectedRound(), context.executionId()));
            return true;
        });
    }
}
