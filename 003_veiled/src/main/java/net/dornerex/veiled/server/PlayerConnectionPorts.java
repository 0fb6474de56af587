/*
 * Adapts match, roster, presentation, placement and departure services into the five ports that
 * the connection lifecycle consumes, bundled in an Inputs record that rejects any null port. Match
 * forwards to the runtime access, the runtime owner, the startup coordinator and match
 * administration. The waiting requirement and next-match eligibility arrive as a Runnable and a
 * Predicate. Roster mostly forwards to WaitingRoster, while Presentation and Placement reach
 * voice, lifecycle, observer, tab, recap, room and scene services. Departure spreads a disconnect
 * across the room, setup, preview and editor services. The installedSources flag is fixed at
 * assembly and shapes both installedSources() and privateWaitingRestricted.
 */
package net.dornerex.veiled.server;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.match.MatchAdministrationServices;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.presentation.MatchClientLifecyclePublisher;
import net.dornerex.veiled.server.recap.ServerRecapDelivery;
import net.dornerex.veiled.server.runtime.PlayerWorldAccess;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.minecraft.server.level.ServerPlayer;

/// Figure-to-engine adapters for the connection lifecycle.
final class PlayerConnectionPorts {
    /**
     * Session and health queries, the pending start, and per-player connect and disconnect notices
     * for the startup coordinator.
     */
    interface Match {
        GameSession session();
        GameSession requireSession();
        boolean healthy(GameSession session);
        boolean mutationsAllowed(GameSession session);
        MatchStartupCoordinator.PendingMatchStart pending();
        void requireWaiting();
        boolean eligibleForNextMatch(UUID playerId);
        void participantConnected(UUID playerId);
        void participantDisconnected(UUID playerId);
        void reanchorPausedParticipant(UUID playerId);
    }

    /**
     * Lookups by id or name return Optional, so a missing entry is an empty result;
     * markRoleSetupDirty is the one member routed elsewhere.
     */
    interface Roster {
        JoinState state(UUID playerId);
        boolean participates(UUID playerId, boolean live);
        List<WaitingRoster.Entry> entries();
        Optional<WaitingRoster.Entry> find(UUID playerId);
        Optional<WaitingRoster.Entry> findByName(String name);
        WaitingRoster.Snapshot snapshot(Map<UUID, String> online);
        void markRoleSetupDirty();
    }

    /**
     * Per-player sends and resyncs after a connection, plus an observing check.
     */
    interface Presentation {
        void synchronizeVoice(ServerPlayer player);
        void sendLifecycle(ServerPlayer player);
        void publishBookReference(ServerPlayer player);
        boolean observing(UUID playerId);
        void resynchronizeObserver(ServerPlayer player);
        void sendTabs(ServerPlayer player);
        void connectedRecap(ServerPlayer player);
    }

    /**
     * Combines an answer fixed at assembly with live room, world-access and scene calls.
     */
    interface Placement {
        boolean installedSources();
        boolean privateWaitingRestricted(ServerPlayer player);
        boolean inventoryRestricted(ServerPlayer player);
        void beginWaitingPlacement(UUID playerId);
        void waitingPlacementSucceeded(UUID playerId);
        void publishRoom(ServerPlayer player);
        void activated(UUID playerId, UUID association);
        void requestLobby(ServerPlayer player);
        void enterLobby(ServerPlayer player);
        void leaveScene(ServerPlayer player);
        WorldLocation waitingAnchor();
        void automaticObserverConnected(ServerPlayer player);
    }

    /**
     * Disconnect hooks; setupDisconnected fans out to two services.
     */
    interface Departure {
        void roomDisconnected(UUID playerId);
        void setupDisconnected(UUID playerId);
        void deferPreview(UUID playerId);
        void deferEditor(UUID playerId);
    }

    record Inputs(
        Match match,
        Roster roster,
        Presentation presentation,
        Placement placement,
        Departure departure
    ) {
        /**
         * The compact constructor throws NullPointerException on any null port, so a constructed
         * Inputs always carries all five.
         */
        Inputs {
            Objects.requireNonNull(match);
            Objects.requireNonNull(roster);
            Objects.requireNonNull(presentation);
            Objects.requireNonNull(placement);
            Objects.requireNonNull(departure);
        }
    }

    private PlayerConnectionPorts() {}

    /**
     * installedSources is a primitive captured at assembly, so later changes elsewhere never reach
     * these ports; waitingAnchor, requireWaiting and eligibility are evaluated on each call.
     */
    static Inputs assemble(
        MatchRuntimeOwner.Access matchAccess,
        MatchRuntimeOwner matchRuntime,
        WaitingRoster roster,
        WaitingConfigurationCoordinator configuration,
        MatchStartupCoordinator startup,
        MatchAdministrationServices administration,
        VoicePolicyService voice,
        MatchClientLifecyclePublisher lifecycle,
        MatchAudienceService observers,
        ObserverCoordinator observerLifecycle,
        PlayerTabPresentationService tabs,
        ServerRecapDelivery recaps,
        WaitingRoomCoordinator room,
        PlayerWorldAccess worldAccess,
        PlayerSceneTransitionService scenes,
        Supplier<WorldLocation> waitingAnchor,
        PrivateMatchObserverPlacement<ServerPlayer> automaticObservers,
        MapPreviewCoordinator previews,
        MapEditorWorldController editor,
        SetupApplicationService setupApplications,
        boolean installedSources,
        Runnable requireWaiting,
        Predicate<UUID> eligibility
    ) {
        return new Inputs(
            new Match() {
                @Override public GameSession session() {
                    return matchAccess.session();
                }

                @Override public GameSession requireSession() {
                    return matchAccess.requireSession();
                }

                @Override public boolean healthy(GameSession session) {
                    return matchAccess.healthy(session);
                }

                @Override public boolean mutationsAllowed(GameSession session) {
                    // Uses the same matchAccess.healthy call as healthy().
                    return matchAccess.healthy(session);
                }

                @Override public MatchStartupCoordinator.PendingMatchStart pending() {
                    // The owner's pending start object is returned as is; null means no start is
                    // pending.
                    return matchRuntime.pending();
                }

                @Override public void requireWaiting() {
                    // Runs the supplied runnable; what happens outside the waiting state is
                    // defined by whoever supplied it.
                    requireWaiting.run();
                }

                @Override public boolean eligibleForNextMatch(UUID playerId) {
                    return eligibility.test(playerId);
                }

                @Override public void participantConnected(UUID playerId) {
                    // Connects and disconnects are reported per player to the startup coordinator,
                    // which can react while a start is pending.
                    startup.participantConnected(playerId);
                }

                @Override public void participantDisconnected(UUID playerId) {
                    startup.participantDisconnected(playerId);
                }

                @Override public void reanchorPausedParticipant(UUID playerId) {
                    administration.reanchorPausedParticipant(playerId);
                }
            },
            new Roster() {
                @Override public JoinState state(UUID playerId) {
                    return roster.state(playerId);
                }

                @Override
                public boolean participates(UUID playerId, boolean live) {
                    return roster.participates(playerId, live);
                }

                @Override public List<WaitingRoster.Entry> entries() {
                    return roster.entries();
                }

                @Override public Optional<WaitingRoster.Entry> find(UUID playerId) {
                    return roster.find(playerId);
                }

                @Override
                public Optional<WaitingRoster.Entry> findByName(String name) {
                    return roster.findByName(name);
                }

                @Override
                public WaitingRoster.Snapshot snapshot(Map<UUID, String> online) {
                    // online maps player id to name and is passed straight to the roster to build
                    // the snapshot.
                    return roster.snapshot(online);
                }

                @Override public void markRoleSetupDirty() {
                    // Flags the configuration coordinator's role setup as dirty instead of
                    // touching WaitingRoster.
                    configuration.markRoleSetupDirty();
                }
            },
            new Presentation() {
                @Override public void synchronizeVoice(ServerPlayer player) {
                    voice.synchronize(player);
                }

                @Override public void sendLifecycle(ServerPlayer player) {
                    lifecycle.send(player);
                }

                @Override public void publishBookReference(ServerPlayer player) {
                    configuration.publishBookReference(player);
                }

                @Override public boolean observing(UUID playerId) {
                    // The observing answer comes from the audience service, while
                    // resynchronizeObserver goes through the observer coordinator.
                    return observers.observing(playerId);
                }

                @Override
                public void resynchronizeObserver(ServerPlayer player) {
                    observerLifecycle.resynchronize(player);
                }

                @Override public void sendTabs(ServerPlayer player) {
                    tabs.send(player);
                }

                @Override public void connectedRecap(ServerPlayer player) {
                    recaps.connected(player);
                }
            },
            new Placement() {
                @Override public boolean installedSources() {
                    return installedSources;
                }

                @Override
                public boolean privateWaitingRestricted(ServerPlayer player) {
                    // Restricted only when sources are installed and the room does not list the
                    // player as active. With installedSources false the result is false for
                    // everyone; with true and room.active false it is true.
                    return installedSources && !room.active(player.getUUID());
                }

                @Override public boolean inventoryRestricted(ServerPlayer player) {
                    return worldAccess.inventoryRestricted(player);
                }

                @Override public void beginWaitingPlacement(UUID playerId) {
                    // The start and the success of a waiting placement are two separate room
                    // calls.
                    room.beginWaitingPlacement(playerId);
                }

                @Override
                public void waitingPlacementSucceeded(UUID playerId) {
                    room.waitingPlacementSucceeded(playerId);
                }

                @Override public void publishRoom(ServerPlayer player) {
                    room.publish(player);
                }

                @Override public void activated(UUID playerId, UUID association) {
                    // Passes the player id together with an association id to the room.
                    room.activated(playerId, association);
                }

                @Override public void enterLobby(ServerPlayer player) {
                    // enterLobby and requestLobby map to two distinct scene service calls.
                    scenes.enterLobby(player);
                }

                @Override public void requestLobby(ServerPlayer player) {
                    scenes.requestLobby(player);
                }

                @Override public void leaveScene(ServerPlayer player) {
                    scenes.leave(player);
                }

                @Override public WorldLocation waitingAnchor() {
                    // The supplier is read on each call, so the anchor can differ between
                    // connections.
                    return waitingAnchor.get();
                }

                @Override
                public void automaticObserverConnected(ServerPlayer player) {
                    automaticObservers.connected(player);
                }
            },
            new Departure() {
                @Override public void roomDisconnected(UUID playerId) {
                    // Room bookkeeping for the departing player.
                    room.disconnected(playerId);
                }

                @Override public void setupDisconnected(UUID playerId) {
                    // Setup applications are notified before the configuration coordinator.
                    setupApplications.disconnected(playerId);
                    configuration.disconnected(playerId);
                }

                @Override public void deferPreview(UUID playerId) {
                    // Preview and editor cleanup for the departing player is deferred through each
                    // service rather than done here.
                    previews.deferDisconnectedPreview(playerId);
                }

                @Override public void deferEditor(UUID playerId) {
                    editor.deferDisconnected(playerId);
                }
            }
        );
    }
}
