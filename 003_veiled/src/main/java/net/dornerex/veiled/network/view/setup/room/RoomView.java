/*
 * A room snapshot for the network: an epoch identity, a revision counter for each part of setup,
 * the players, the start status, match ids, an optional join code, and lobby status for public
 * lobbies only. The shorter constructors chain down to the canonical one, giving the trailing
 * fields defaults. The compact constructor copies the player list. It also checks that any lobby
 * status fits the waiting mode and the room epoch. readyToken packs the epoch, the waiting cycle
 * and three of the revisions into one value.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;

public record RoomView(UUID roomEpoch, long roomRevision, WaitingMode mode, RoomStage stage,
                       PlayerSurface surface, SetupCapabilities capabilities,
                       long configRevision, long editorContextRevision, long rosterRevision,
                       long publicRulesRevision, List<RoomPlayerView> players,
                       RoomStartStatus startStatus, UUID matchId, UUID resultMatchId,
                       long waitingCycle, long selectionRevision,
                       String joinCode, long preferenceRevision,
                       Optional<LobbyStatusView> lobbyStatus) {
    /**
     * Omits the preference revision and lobby status, setting them to 0 and empty. An empty lobby
     * status passes the mode check, so this form works for both waiting modes.
     */
    public RoomView(
            UUID roomEpoch, long roomRevision, WaitingMode mode, RoomStage stage,
            PlayerSurface surface, SetupCapabilities capabilities, long configRevision,
            long editorContextRevision, long rosterRevision, long publicRulesRevision,
            List<RoomPlayerView> players, RoomStartStatus startStatus, UUID matchId,
            UUID resultMatchId, long waitingCycle, long selectionRevision,
            String joinCode) {
        this(roomEpoch, roomRevision, mode, stage, surface, capabilities, configRevision,
                editorContextRevision, rosterRevision, publicRulesRevision, players,
                startStatus, matchId, resultMatchId, waitingCycle, selectionRevision,
                joinCode, 0L, Optional.empty());
    }

    /**
     * Also omits the join code and passes null for it.
     */
    public RoomView(
            UUID roomEpoch, long roomRevision, WaitingMode mode, RoomStage stage,
            PlayerSurface surface, SetupCapabilities capabilities, long configRevision,
            long editorContextRevision, long rosterRevision, long publicRulesRevision,
            List<RoomPlayerView> players, RoomStartStatus startStatus, UUID matchId,
            UUID resultMatchId, long waitingCycle, long selectionRevision) {
        this(roomEpoch, roomRevision, mode, stage, surface, capabilities, configRevision,
                editorContextRevision, rosterRevision, publicRulesRevision, players,
                startStatus, matchId, resultMatchId, waitingCycle, selectionRevision,
                null, 0L, Optional.empty());
    }

    /**
     * Also omits the waiting cycle and selection revision, setting both to 0. It chains through
     * the 16-argument constructor, which then sets the join code to null.
     */
    public RoomView(
            UUID roomEpoch, long roomRevision, WaitingMode mode, RoomStage stage,
            PlayerSurface surface, SetupCapabilities capabilities, long configRevision,
            long editorContextRevision, long rosterRevision, long publicRulesRevision,
            List<RoomPlayerView> players, RoomStartStatus startStatus, UUID matchId,
            UUID resultMatchId) {
        this(roomEpoch, roomRevision, mode, stage, surface, capabilities, configRevision,
                editorContextRevision, rosterRevision, publicRulesRevision, players,
                startStatus, matchId, resultMatchId, 0L, 0L);
    }

    public RoomView {
        // Stores an unmodifiable copy, so later changes to the caller's list don't show through.
        // List.copyOf also rejects a null list or null elements.
        players = List.copyOf(players);
        // lobbyStatus itself must never be null; pass Optional.empty() when there is no lobby
        // data.
        Objects.requireNonNull(lobbyStatus);
        // Only public lobbies may carry lobby status, so a private room with a present status is
        // rejected.
        if (mode == WaitingMode.PRIVATE_ROOM && lobbyStatus.isPresent()) {
            throw new IllegalArgumentException("Private rooms have no public lobby lifecycle");
        }
        // If the status has administration data with an action token, that token must name this
        // view's room epoch. When any level along that chain is empty, the check is skipped.
        lobbyStatus.flatMap(LobbyStatusView::administration)
                .flatMap(LobbyAdminView::actionToken)
                .ifPresent(token -> {
                    if (!token.roomEpoch().equals(roomEpoch)) {
                        throw new IllegalArgumentException("Lobby action belongs to another room");
                    }
                });
    }

    /**
     * Uses only the epoch, the waiting cycle and the selection, public-rules and roster revisions.
     * A change to the config, editor-context, preference or room revision leaves the token
     * unchanged.
     */
    public ReadyToken readyToken() {
        return new ReadyToken(roomEpoch, waitingCycle, selectionRevision,
                publicRulesRevision, rosterRevision);
    }
}
