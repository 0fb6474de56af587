/*
 * Registers a private, targetless day action usable at any time. It needs HostageOrders to
 * authorize the actor and a living player to hold the hostage role. The use count is -1 and the
 * reset policy is NEVER. During NIGHT_SELECTION the action records a HostageOrder fact instead of
 * attacking, and only one order per round is allowed. In any other phase it emits an immediate
 * lethal attempt. The victim is the first living hostage in seat order.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.HostageOrders;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class HostageAbilities {

    private HostageAbilities() {
    }

    public static void registerHostage() {
        // The last clause matters only during NIGHT_SELECTION. It blocks the action if the ledger
        // timeline holds any HostageOrder for the current round, from any actor. Example: in round
        // 4, once a round-4 order exists, no further order can be given that night, but the day
        // action is unaffected.
        AbilityBuilders.dayAction("hostage_kill", ActionWindow.ANY_TIME, TargetRules.NONE, TargetSpec.none(), context -> HostageOrders
                                .authorized(context.session(), context.actor()) && context.session()
                                .players()
                                .stream()
                                .anyMatch(player -> player.alive() && player.role()
                                        .definition()
                                        .id()
                                        .equals("hostage")) && (context.session()
                                .phase() != MatchPhase.NIGHT_SELECTION || context.session()
                                .ledger()
                                .timeline()
                                .stream()
                                .noneMatch(fact -> fact.value() instanceof HostageOrders.HostageOrder order && order.round() == context.session()
                                        .round())),
                -1, UseResetPolicy.NEVER, ActionVisibility.PRIVATE, (context, intent, out) -> {
                    // orElseThrow relies on the availability check having seen a living hostage.
                    // With several hostages, playersBySeat order decides which one is chosen.
                    GamePlayer target = context.session()
                            .playersBySeat()
                            .stream()
                            .filter(player -> player.alive() && player.role()
                                    .definition()
                                    .id()
                                    .equals("hostage"))
                            .findFirst()
                            .orElseThrow();
                    // At night selection the order captures the actor, the hostage, this ability
                    // instance and the round. It also records a SourceRole snapshot of the actor's
                    // role id, effective team and archetype as they are at the time of ordering.
                    if (context.session()
                            .phase() == MatchPhase.NIGHT_SELECTION) {
                        out.causalFact(new HostageOrders.HostageOrder(intent.actorId(), target.id(), intent.abilityInstanceId(), context.session()
                                .round(), new LethalAttempt.SourceRole(context.player(intent.actorId())
                                .role()
                                .definition()
                                .id(), context.player(intent.actorId())
                                .effectiveTeam(), context.player(intent.actorId())
                                .role()
                                .definition()
                                .archetype())));
                    } else {
                        // Outside night selection the kill is immediate, with ABILITY_KILL and
                        // NORMAL policy, so protection can still apply.
                        out.lethal(new LethalAttempt(intent.actorId(), target.id(), "hostage_kill", AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
                    }
                    return true;
                }
        );
    }
}
