/*
 * Turns a participant or public match view into diagram placement. A player listed on the board
 * goes to the execution slot matching their board position; everyone else stays at their seat
 * index. For a participant view, the viewer's abilities are grouped by the players they target, so
 * each diagram player carries the actions aimed at them; the public view carries none. All
 * returned collections are immutable copies.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.PublicMatchView;

record PlayerDiagramModel(
        List<DiagramPlayer> players,
        Map<Integer, DiagramPlayer> seats,
        Map<Integer, DiagramPlayer> executionSlots
) {
    /**
     * An ability that targets several players is filed under each of them, and abilities with no
     * chosen target are ignored.
     */
    static PlayerDiagramModel from(PlayerGameView view) {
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
        // Freezes each per-player list before it is handed to DiagramPlayer.
        actions.replaceAll((ignored, values) -> List.copyOf(values));
        return project(view.players(), view.meeting().boardOccupants(), actions);
    }

    static PlayerDiagramModel from(PublicMatchView view) {
        return project(view.players(), view.meeting().boardOccupants(), Map.of());
    }

    private static PlayerDiagramModel project(
            List<PlayerPublicView> publicPlayers,
            List<UUID> board,
            Map<UUID, List<AbilityView>> actions
    ) {
        Map<UUID, Integer> executionIndex = new HashMap<>();
        // If an id appears twice on the board, the later index wins.
        for (int index = 0; index < board.size(); index++) executionIndex.put(board.get(index), index);
        List<DiagramPlayer> players = new ArrayList<>();
        Map<Integer, DiagramPlayer> seats = new HashMap<>();
        Map<Integer, DiagramPlayer> executions = new HashMap<>();
        for (PlayerPublicView player : publicPlayers) {
            Integer execution = executionIndex.get(player.id());
            // Being on the board takes precedence over the seat index.
            DiagramLocation location = execution == null
                    ? new DiagramLocation.Seat(player.seatIndex())
                    : new DiagramLocation.Execution(execution);
            DiagramPlayer diagramPlayer = new DiagramPlayer(
                    player,
                    location,
                    actions.getOrDefault(player.id(), List.of())
            );
            players.add(diagramPlayer);
            // Players sharing a seat or slot index all stay in the players list, but the map keeps
            // only the last one.
            if (location instanceof DiagramLocation.Seat seat) seats.put(seat.index(), diagramPlayer);
            else if (location instanceof DiagramLocation.Execution slot) executions.put(slot.index(), diagramPlayer);
        }
        return new PlayerDiagramModel(
                List.copyOf(players),
                Map.copyOf(seats),
                Map.copyOf(executions)
        );
    }

    private static List<UUID> targetedPlayers(AbilityTargetData target) {
        return switch (target.kind()) {
            // These target kinds and PLAYER_DIRECTION all take their players straight from the
            // target.
            case PLAYER, PLAYER_LIST, PLAYER_ROLE_GUESS -> target.players();
            case PLAYER_DIRECTION -> target.players();
            // A guess list can name one player several times; distinct keeps the ability from
            // being filed twice under that player.
            case GUESS_LIST -> target.guesses().stream()
                    .map(PlayerRoleGuess::player)
                    .distinct()
                    .toList();
            // Kinds that name no player contribute no targets.
            case NONE, TEXT, ROLE -> List.of();
        };
    }
}
