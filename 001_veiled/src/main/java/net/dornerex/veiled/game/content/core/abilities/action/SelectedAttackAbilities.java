/*
 * Defines the tyrant's night kill: a target spec whose victim limit depends on this round's
 * execution result, and the registration that checks and resolves against it. Both the validator
 * and the dynamic spec call tyrantSpec at check time, so the ledger decides the limit rather than
 * the static two-player spec. Resolution is deferred and locked at PROTECTION_AND_LETHAL and emits
 * one lethal attempt for each chosen victim still alive.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.session.state.GameSession;

public final class SelectedAttackAbilities {

    private SelectedAttackAbilities() {
    }

    // Two victims are allowed unless an execution succeeded this round.
    public static TargetSpec tyrantSpec(GameSession session) {
        // Example: if the ledger shows a successful execution in round 4, the tyrant may pick 1
        // victim that night; otherwise 2. At least one victim is always required.
        int maximum = session.ledger().hadSuccessfulExecution(session.round()) ? 1 : 2;
        return TargetSpec.playerList(1, maximum, true, false);
    }

    public static void registerTyrant() {
        // The validator rejects anything other than a non-empty player list and caps its size with
        // the live tyrantSpec, so a list of two fails after a successful execution even though the
        // static spec allows two.
        AbilityBuilders.requiredNightAction("tyrant_kill", (context, target) -> target instanceof AbilityTarget.PlayerListTarget list && !list.players().isEmpty() && list.players().size() <= tyrantSpec(context.session()).maximumPlayers(), TargetSpec.playerList(1, 2, true, false), context -> tyrantSpec(context.session()), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT, ActionPolicy.lockedDeferred(ResolutionStep.PROTECTION_AND_LETHAL), (context, intent, out) -> {
            for (var victim : intent.target().explicitPlayers()) {
                // Because resolution is deferred, a victim may already be dead by then; such
                // victims get no lethal attempt.
                if (!context.player(victim).alive()) continue;
                out.lethal(new net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt(intent.actorId(), victim, "tyrant_kill", net.dornerex.veiled.game.mechanics.death.model.AttackKind.DEMON_NIGHT_KILL, net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy.NORMAL));
            }
            return true;
        });
    }
}
