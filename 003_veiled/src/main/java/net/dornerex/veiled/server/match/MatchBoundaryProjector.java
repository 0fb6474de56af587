/*
 * Decides, for each player, which spatial context, level and movement plan the boundary service
 * applies. A player editing a map in its level gets an unrestricted editor context. In an active
 * match with a MinecraftMatchHost, and when the player is in the runtime level or an override
 * state is given, observers of that match get only the map wall. Participants get a plan from
 * MatchBoundaryPolicy, built from their position state and the meeting latch. Everyone else falls
 * back to the ready lobby's boundary or the scene recovery boundary. governed lists every online
 * player any of these branches can cover.
 */
package net.dornerex.veiled.server.match;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PublishedRoomCollision;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.position.PositionState;
import net.dornerex.veiled.position.boundary.BoundarySnapshot;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.server.lobby.LobbyDestinationProvider;
import net.dornerex.veiled.server.spatial.PlayerMovementPlan;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.SpatialBoundaryService;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MatchBoundaryProjector implements SpatialBoundaryService.Projector {

    private final MinecraftServer server;
    private final Supplier<GameSession> sessions;
    private final LobbyDestinationProvider lobby;
    private final PlayerSceneTransitionService scenes;
    private final MatchAudienceService observers;
    private final EditorRuntimeRegistry editors;
    // Participants that have entered the meeting area during the current meeting phase
    private final Set<UUID> meetingLatched = new HashSet<>();
    /**
     * The session the latch set belongs to, compared by identity so that a new session starts with
     * an empty latch.
     */
    private GameSession latchSession;

    public MatchBoundaryProjector(
            MinecraftServer server,
            Supplier<GameSession> sessions,
            LobbyDestinationProvider lobby,
            PlayerSceneTransitionService scenes,
            MatchAudienceService observers,
            EditorRuntimeRegistry editors) {
        this.server = server;
        this.sessions = sessions;
        this.lobby = lobby;
        this.scenes = scenes;
        this.observers = observers;
        this.editors = editors;
    }

    @Override public SpatialBoundaryService.Projection project(ServerPlayer player, Optional<PositionState> override) {
        RuntimeMap editor = editors.get(player.getUUID());
        // The editor context applies only while the player stands in the editor's own level.
        // Elsewhere they fall through to the match and lobby checks.
        if (editor != null && editor.level() == player.level()) {
            MapDefinition map = editor.definition();
            SpatialContextView context = new SpatialContextView(
                    new SpatialContextId(editors.workspaceId(editor)),
                    SpatialContextKind.EDITOR,
                    editor.level().dimension().identifier().toString(),
                    map.id(),
                    map.revision(),
                    map.artifactRevision());
            return new SpatialBoundaryService.Projection(context, editor.level(),
                    PlayerMovementPlan.UNRESTRICTED);
        }
        GameSession session = sessions.get();
        if (session != null
                && session.host() instanceof MinecraftMatchHost host
                && (player.level() == host.runtimeLevel() || !override.isEmpty())) {
            MapDefinition map = host.runtimeDefinition();
            // An observer entry counts only if it belongs to this match. Observers get the map
            // wall alone, with no room and revision 0, or no restriction when the map has no play
            // area.
            if (observers.find(player.getUUID())
                    .filter(entry -> entry.matchId().equals(session.matchId()))
                    .isPresent()) {
                return new SpatialBoundaryService.Projection(
                        host.spatialContext(),
                        host.runtimeLevel(),
                        map.playArea() == null ? PlayerMovementPlan.UNRESTRICTED
                                : new PlayerMovementPlan(
                                        new BoundarySnapshot(List.of(PlayerMovementPlan.mapVolume(map))),
                                        null,
                                        0L));
            }
            // Players on the match level who are neither observers nor participants are bounded
            // like lobby players.
            if (session.findPlayer(player.getUUID()) == null) return lobbyProjection(player);
            // This runs on every participant projection, so leaving MEETING drops all latches and
            // the next meeting starts empty.
            if (session != latchSession || session.phase() != MatchPhase.MEETING) {
                meetingLatched.clear();
                latchSession = session;
            }
            UUID id = player.getUUID();
            // A player is latched the first time their body is inside the meeting circle on the
            // runtime level. They then stay latched, and keep the meeting wall, for the rest of
            // that meeting even after stepping out.
            if (session.phase() == MatchPhase.MEETING
                    && map.meetingArea() != null
                    && player.level() == host.runtimeLevel()
                    && MatchBoundaryPolicy.insideHorizontal(map.meetingArea().horizontalRegion(),
                            player.getBoundingBox())) {
                meetingLatched.add(id);
            }
            // An override state takes precedence over the position controller's current state.
            PositionState state = override.orElseGet(() -> session.positionController().state(id));
            PlayerMovementPlan plan = MatchBoundaryPolicy.plan(
                    session.phase(),
                    map,
                    state,
                    meetingLatched.contains(id),
                    MatchBoundaryPolicy.halfWidth(player.getBoundingBox()));
            // Room collision is built only when the plan carries a room, using the host's
            // published acoustic topology.
            PublishedRoomCollision room = plan.legacyRoom() == null
                    ? null
                    : new PublishedRoomCollision(
                            host.acoustics().topology(),
                            plan.legacyRoom());
            return new SpatialBoundaryService.Projection(host.spatialContext(), host.runtimeLevel(), plan, room);
        }
        return lobbyProjection(player);
    }

    private SpatialBoundaryService.Projection lobbyProjection(ServerPlayer player) {
        // Uses the ready lobby's boundary for the player. With no ready lobby, or a null boundary
        // from it, the scene recovery boundary is used.
        SpatialBoundaryService.Projection ready = lobby.readyLobby()
                .map(runtime -> runtime.boundary(player))
                .orElse(null);
        return ready == null
                ? scenes.recoveryBoundary(player)
                : ready;
    }

    @Override public void acceptedMovement(ServerPlayer player) {
        GameSession session = sessions.get();
        // Only match participants have accepted movement forwarded to the position controller;
        // everyone else is ignored.
        if (session != null && session.findPlayer(player.getUUID()) != null) {
            session.positionController().acceptedMovement(player.getUUID());
        }
    }

    @Override public List<ServerPlayer> governed() {
        GameSession session = sessions.get();
        // A LinkedHashSet removes players who belong to several groups and keeps the first-seen
        // order: participants, observers, editors, lobby occupants, then recovery occupants.
        // Offline ids are skipped, and an immutable copy is returned.
        LinkedHashSet<ServerPlayer> players = new LinkedHashSet<>();
        if (session != null) {
            session.players().stream()
                    .map(player -> server.getPlayerList().getPlayer(player.id()))
                    .filter(Objects::nonNull)
                    .forEach(players::add);
        }
        for (ObserverEntry entry : observers.entries()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId());
            if (player != null) players.add(player);
        }
        for (UUID id : editors.snapshot().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) players.add(player);
        }
        lobby.readyLobby().ifPresent(runtime -> players.addAll(runtime.occupants()));
        players.addAll(scenes.recoveryOccupants());
        return List.copyOf(players);
    }
}
