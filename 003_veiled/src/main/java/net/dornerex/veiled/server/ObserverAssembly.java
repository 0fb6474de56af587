/*
 * Builds the observer coordinator by wrapping the audience, visibility, tab, scene, waiting-room
 * and connection services in presentation, admission and transition ports. The moderation and
 * voice runnables are passed through unchanged. voiceRefresh produces a runnable that gathers
 * online match participants, normal observers and admin observers standing in the active map's
 * level. It hands those three lists to the server's voice routing registry under the match's
 * acoustic context id. Nothing is cached: each run rereads the active match, the audience entries
 * and the player list.
 */
package net.dornerex.veiled.server;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.observer.ObserverAdmissionAccess;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.observer.ObserverPresentation;
import net.dornerex.veiled.server.observer.ObserverTransitions;
import net.dornerex.veiled.server.presentation.PlayerVisibilityService;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/// Product-port assembly for observers and their voice projection.
final class ObserverAssembly {
    private ObserverAssembly() {}

    /**
     * requireSession and currentMatch are suppliers, so the coordinator sees the session and match
     * current at each call, not those present at assembly.
     */
    static ObserverCoordinator create(
        MinecraftServer server,
        MatchAudienceService observers,
        PlayerVisibilityService visibility,
        PlayerTabPresentationService tabs,
        Supplier<GameSession> requireSession,
        Supplier<ActiveMatch> currentMatch,
        MapAdministrationService mapAdmin,
        MapEditorWorldController editorWorlds,
        MapPreviewCoordinator previews,
        PlayerSceneTransitionService scenes,
        WaitingRoomCoordinator room,
        PlayerConnectionCoordinator connections,
        Runnable publishModeration,
        Runnable refreshVoice
    ) {
        return new ObserverCoordinator(
            server,
            observers,
            new ObserverPresentation() {
                @Override public void prepareVisibility(UUID playerId) {
                    // Visibility preparation is split into a start call and a finish call on the
                    // visibility service.
                    visibility.prepare(playerId);
                }

                @Override public void finishVisibilityPreparation(UUID playerId) {
                    visibility.prepared(playerId);
                }

                @Override public void publishTabs(boolean requirePainting) {
                    tabs.publish(requirePainting);
                }

                @Override public void sendTabs(ServerPlayer player) {
                    tabs.send(player);
                }
            },
            new ObserverAdmissionAccess() {
                @Override public GameSession requireSession() {
                    // Whatever the supplier does when no session exists applies here unchanged.
                    return requireSession.get();
                }

                @Override
                public ObserverAdmissionAccess.ActiveMatch activeMatch() {
                    // Qualified: the inherited ObserverAdmissionAccess.ActiveMatch shadows the import here.
                    net.dornerex.veiled.server.lifecycle.ActiveMatch active = currentMatch.get();
                    // Null when no match is active; otherwise the session, the runtime map's level
                    // and its definition's day spawn are copied into a flat admission record.
                    return active == null
                        ? null
                        : new ObserverAdmissionAccess.ActiveMatch(
                            active.session(),
                            active.runtimeMap().level(),
                            active.runtimeMap().definition().daySpawn()
                        );
                }

                @Override public boolean hasWorkspace(UUID playerId) {
                    // A player has a workspace if any of three holds: an active map-admin session,
                    // a pending editor preparation, or a map preview; evaluation stops at the
                    // first true.
                    return mapAdmin.hasActiveSession(playerId)
                        || editorWorlds.hasPendingPreparation(playerId)
                        || previews.hasMapPreview(playerId);
                }
            },
            new ObserverTransitions() {
                @Override public void leaveScene(ServerPlayer player) {
                    scenes.leave(player);
                }

                @Override public void beginWaitingPlacement(UUID playerId) {
                    room.beginWaitingPlacement(playerId);
                }

                @Override public void observerActivated(ServerPlayer player) {
                    room.observerActivated(player);
                }

                @Override public void prepareWaitingPlayer(ServerPlayer player) {
                    connections.prepareWaitingPlayer(player);
                }
            },
            publishModeration,
            refreshVoice
        );
    }

    /**
     * Building the runnable reads nothing; all work happens each time it is run.
     */
    static Runnable voiceRefresh(
        MinecraftServer server,
        MatchRuntimeOwner runtime,
        MatchAudienceService audience
    ) {
        return () -> {
            ActiveMatch active = runtime.active();
            // With no active match the refresh returns at once, and the registry is left as it
            // was.
            if (active == null) {
                return;
            }
            GameSession session = active.session();
            // Session players are resolved to online ServerPlayers. Offline ones drop out at the
            // null filter, and players in another level drop out through a reference comparison
            // with the map's level. For example, four session players with one offline and one in
            // another level leave two participants.
            List<ServerPlayer> participants = session.players().stream()
                .map(player -> server.getPlayerList().getPlayer(player.id()))
                .filter(Objects::nonNull)
                .filter(player -> player.level() == active.runtimeMap().level())
                .toList();
            // Normal and admin observers are gathered separately, so the registry receives them as
            // distinct lists.
            List<ServerPlayer> normal = observerPlayers(server, audience, active, ObserverMode.NORMAL);
            List<ServerPlayer> admins = observerPlayers(server, audience, active, ObserverMode.ADMIN);
            VoiceRoutingRegistry.forServer(server).synchronize(
                active.runtime().acoustics().contextId(),
                participants,
                normal,
                admins
            );
        };
    }

    private static List<ServerPlayer> observerPlayers(
        MinecraftServer server,
        MatchAudienceService audience,
        ActiveMatch active,
        ObserverMode mode
    ) {
        // An entry counts only if its mode matches, its matchId equals the active session's, and
        // the session is not finished, so a finished session yields empty lists for both modes.
        // The online and same-level filters then apply as they do for participants.
        return audience.entries().stream()
            .filter(entry -> entry.mode() == mode
                && entry.matchId().equals(active.session().matchId())
                && !active.session().finished())
            .map(entry -> server.getPlayerList().getPlayer(entry.playerId()))
            .filter(Objects::nonNull)
            .filter(player -> player.level() == active.runtimeMap().level())
            .toList();
    }
}
