/*
 * Decides whether players have finished their night choices, combining a caller-supplied
 * per-ability decision function with the collective Hydra slots. complete and allComplete give a
 * yes-or-no answer, and blockers lists the sorted required and optional items still open for each
 * incomplete player.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.action.ActionEngine;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

// Night completion query
final class NightCompletion {
    private final GameSession session;
    private final BiFunction<GamePlayer, AbilityInstance, NightDecisionState> decision;

    NightCompletion(
            GameSession session,
            BiFunction<GamePlayer, AbilityInstance, NightDecisionState> decision) {
        this.session = session;
        this.decision = decision;
    }

    /**
     * Any unresolved ability blocks completion, optional or not; the collective check counts dead
     * players and those without a slot as done.
     */
    boolean complete(GamePlayer player) {
        return player.abilities().stream().noneMatch(ability ->
                    decision.apply(player, ability) == NightDecisionState.UNRESOLVED)
                    && session.collectiveNightActions().nightComplete(player.id());
    }

    /**
     * True for an empty player list.
     */
    boolean allComplete() {
        return session.players().stream().allMatch(this::complete);
    }

    List<AbilityInstance> unresolved(GamePlayer player, ChoiceRequirement requirement) {
        return player.abilities().stream()
                    .filter(ability ->
                        decision.apply(player, ability) == NightDecisionState.UNRESOLVED)
                    .filter(ability ->
                        ability.definition().choiceRequirement() == requirement)
                    .toList();
    }

    /**
     * Required items mix ability definition ids with collective instance ids rendered as strings,
     * sorted together. A player held back only by an unresolved OPTIONAL ability still appears
     * here, with an empty required list.
     */
    List<ActionEngine.NightBlocker> blockers() {
        return session.players().stream().filter(player -> !complete(player))
                    .map(player -> new ActionEngine.NightBlocker(
                        player.id(),
                        player.connected(),
                        Stream.concat(unresolved(player,
                                ChoiceRequirement.REQUIRED).stream()
                                .map(ability -> ability.definition().id()),
                                session.collectiveNightActions()
                                        .unresolvedRequiredIds(player.id()).stream()
                                        .map(UUID::toString))
                            .sorted().toList(), unresolved(player, ChoiceRequirement.OPTIONAL)
                            .stream().map(ability -> ability.definition().id()).sorted().toList()))
                    .toList();
    }
}
