/*
 * Works out where each player sits on the diagram. A player listed among the meeting's board
 * occupants goes to the execution slot at their position in that list; every other player goes to
 * their seat index. The participant variant also files each ability that has a selected target
 * under every player it targets, so each DiagramPlayer carries the local abilities aimed at them.
 * The public variant passes no abilities. The player list and both location maps in the result are
 * immutable copies.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

/**
 * Projects player views into immutable diagram occupancy.
 */
record PlayerDiagramModel(
        List<DiagramPlayer> players,
        Map<Integer, DiagramPlayer> seats,
        Map<Integer, DiagramPlayer> executionSlots
) {
    /**
     * Builds occupancy without any ability targets.
     */
    static PlayerDiagramModel from(PublicMatchView view) {
        return project(view.players(), view.meeting().boardOccupants(), Map.of());
    }

    /**
     * Builds occupancy together with the local player's abilities grouped by targeted player.
     */
    static PlayerDiagramModel from(PlayerGameView view) {
        // The same ability is added under several players when its target names more than one.
        Map<UUID, List<AbilityView>> actions = new HashMap<>();
        for (AbilityView ability : view.abilities()) {
            AbilityTargetData target = ability.selectedTarget();
            if (target == null) {
                continue;
            }
            for (UUID id : targetedPlayers(target)) {
                actions.computeIfAbsent(id, ignored -> new ArrayList<>()).add(ability);
            }
        }
        // The grouped lists are frozen before they are handed to DiagramPlayer.
        actions.replaceAll((ignored, value) -> List.copyOf(value));
        // With a null meeting the board is empty, so every player is placed at their seat.
        return project(view.players(), view.meeting() == null ? List.of() : view.meeting().boardOccupants(), actions);
    }

    private static PlayerDiagramModel project(
            List<PlayerPublicView> publicPlayers,
            List<UUID> board,
            Map<UUID, List<AbilityView>> actions
    ) {
        // Maps each board occupant to their slot index; for example, the board [A, B] puts A in
        // slot 0 and B in slot 1. A UUID listed twice keeps its later index.
        Map<UUID, Integer> executionIndex = new HashMap<>();
        for (int index = 0; index < board.size(); index++) {
            executionIndex.put(board.get(index), index);
        }

        List<DiagramPlayer> players = new ArrayList<>();
        // Seats and execution slots are keyed by index, so a second player with the same index
        // replaces the first in that map but stays in players.
        Map<Integer, DiagramPlayer> seats = new HashMap<>();
        Map<Integer, DiagramPlayer> executions = new HashMap<>();
        for (PlayerPublicView player : publicPlayers) {
            Integer execution = executionIndex.get(player.id());
            DiagramLocation location = execution == null
                    ? new DiagramLocation.Seat(player.seatIndex())
                    : new DiagramLocation.Execution(execution);
            DiagramPlayer projected = new DiagramPlayer(
                    player,
                    location,
                    actions.getOrDefault(player.id(), List.of())
            );
            players.add(projected);
            if (location instanceof DiagramLocation.Seat seat) {
                seats.put(seat.index(), projected);
            } else if (location instanceof DiagramLocation.Execution slot) {
                executions.put(slot.index(), projected);
            }
        }
        return new PlayerDiagramModel(List.copyOf(players), Map.copyOf(seats), Map.copyOf(executions));
    }

    private static List<UUID> targetedPlayers(AbilityTargetData target) {
        return switch (target.kind()) {
            case PLAYER, PLAYER_LIST, PLAYER_DIRECTION, PLAYER_ROLE_GUESS -> target.players();
            // distinct keeps a player who is guessed more than once from receiving the same
            // ability twice.
            case GUESS_LIST -> target.guesses().stream().map(PlayerRoleGuess::player).distinct().toList();
            // These target kinds name no player, so the ability is attached to nobody.
            case NONE, ROLE, TEXT -> List.of();
        };
    }
}
