/*
 * Wires the lobby setup protocol into Fabric networking: registerTypes binds each setup payload
 * type to its codec for its direction, and registerServer attaches a server-side handler to each
 * inbound type. registerTypes has to run before registerServer, because Fabric rejects a receiver
 * for a payload type with no registered codec. Most handlers look up the GameManager for the
 * packet's server through ServerRuntime and pass the sending player and payload to one of its
 * services. Handlers that finish asynchronously check the room epoch again before replying, so
 * answers from an earlier room are dropped. Participant-state changes take the longest path: the
 * client may first get an interim status, then a final one once persistence settles.
 */
package net.dornerex.veiled.network.receiver.setup;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.match.StartMatchPayload;
import net.dornerex.veiled.network.payload.match.StartMatchResultPayload;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.network.payload.setup.room.LobbySetupAccessPayload;
import net.dornerex.veiled.network.payload.setup.room.RoomReadyResultPayload;
import net.dornerex.veiled.network.payload.setup.room.RoomViewPayload;
import net.dornerex.veiled.network.payload.setup.room.SetLobbyParticipantStatePayload;
import net.dornerex.veiled.network.payload.setup.room.SetLobbyParticipantStatePayload.Result;
import net.dornerex.veiled.network.payload.setup.room.SetRoomReadyPayload;
import net.dornerex.veiled.network.payload.setup.roster.RosterSetupPayload;
import net.dornerex.veiled.network.payload.setup.settings.GameSettingsPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplySetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.MatchSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.RequestMatchSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotFailurePayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.receiver.common.ParticipantRequestRoute;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.setup.LobbyRosterPersistence;
import net.minecraft.server.level.ServerPlayer;

/** Owns network codecs and endpoints for the hosted map and match-setup protocol. */
public final class SetupNetworking {

    /**
     * Only static members; the class is never instantiated.
     */
    private SetupNetworking() {
    }

    /**
     * Handles a host's request to change one player's waiting/join state. It checks the epoch,
     * then access, then starts the roster write. Each outcome goes back as a Result echoing the
     * request's epoch and operation id, and a successful commit is followed by a fresh setup
     * snapshot.
     */
    private static void setParticipantState(
            SetLobbyParticipantStatePayload request,
            ServerPlayNetworking.Context context
    ) {
        var actor = context.player();
        var manager = ServerRuntime.get(context.server());
        var connections = manager.connections();
        // Captured once so the completion callback can tell whether the room was replaced while
        // the write was in flight.
        var epoch = manager.roomEpoch();
        // A request made against an earlier room gets CONFLICT before permissions are even
        // checked.
        if (!epoch.equals(request.roomEpoch())) {
            sendRosterResult(manager, actor, request, Result.Status.CONFLICT);
            return;
        }
        if (!manager.setupAccess().canOpenLobbySetup(actor)) {
            sendRosterResult(manager, actor, request, Result.Status.FORBIDDEN);
            return;
        }
        try {
            // The player name is resolved here from the connections registry rather than taken
            // from the payload. The expected preference revision lets the roster layer detect
            // concurrent edits. A synchronous throw from this call lands in the catch below.
            var completion = connections.setWaitingJoinState(actor.getUUID(), request.playerId(), connections.knownPlayerName(request.playerId()), request.state(), request.operationId(), request.expectedPreferenceRevision());
            // When the future is already complete, no interim status is sent. whenComplete then
            // runs at once and sends only the final status, so the client never sees PENDING after
            // the outcome is known.
            if (!completion.isDone()) {
                sendRosterResult(manager, actor, request, connections.rosterUncertain() ? Result.Status.STORAGE_UNCERTAIN : Result.Status.PENDING);
            }
            completion.whenComplete((committedRevision, failure) -> {
                // The callback is ignored if the actor is no longer the online player for that
                // UUID, for example after a reconnect gives a new ServerPlayer object. It is also
                // ignored if the room epoch moved on since the request.
                if (context.server().getPlayerList().getPlayer(actor.getUUID()) != actor || !manager.roomEpoch().equals(epoch)) {
                    return;
                }
                // Success maps to COMMITTED. An UnresolvedPreferenceException, where the write's
                // outcome is unknown, maps to STORAGE_UNCERTAIN. Any other failure maps to
                // STORAGE_FAILED.
                var status = failure == null
                        ? Result.Status.COMMITTED
                        : failure instanceof LobbyRosterPersistence.UnresolvedPreferenceException
                        ? Result.Status.STORAGE_UNCERTAIN
                        : Result.Status.STORAGE_FAILED;
                // On failure the committed revision is null, so the current preference revision is
                // reported instead.
                sendRosterResult(actor, request, status, committedRevision == null ? connections.preferenceRevision() : committedRevision);
                // Access is checked again because it may have changed while the write was pending.
                // Only a committed change triggers the refreshed snapshot.
                if (failure == null && manager.setupAccess().canOpenLobbySetup(actor)) {
                    try {
                        manager.setupAccess().sendSetupSnapshot(actor, SetupSnapshotPayload.PUSH);
                    } catch (RuntimeException deliveryFailure) {
                        // Logged and swallowed, so the COMMITTED result already sent still stands.
                        Veiled.LOGGER.warn("Could not send setup after committed participation change", deliveryFailure);
                    }
                }
            });
        } catch (RuntimeException failure) {
            // Only a VeiledOperationException carrying the key "error.veiled.setup.saving" becomes
            // BUSY, meaning a save is already running. Every other synchronous failure, including
            // exceptions with other keys or none, becomes CONFLICT.
            var status = failure instanceof VeiledOperationException operation && operation.translationKey().filter("error.veiled.setup.saving"::equals).isPresent()
                    ? Result.Status.BUSY
                    : Result.Status.CONFLICT;
            sendRosterResult(manager, actor, request, status);
        }
    }

    /**
     * Used for outcomes decided before any commit, so it reports the roster's current preference
     * revision.
     */
    private static void sendRosterResult(
            GameManager manager,
            ServerPlayer player,
            SetLobbyParticipantStatePayload request,
            Result.Status status
    ) {
        sendRosterResult(player, request, status, manager.connections().preferenceRevision());
    }

    /**
     * The epoch and operation id are echoed from the request so the client can match the reply to
     * its pending operation. Delivery errors are logged here and never reach the caller, which
     * also covers the completion callback.
     */
    private static void sendRosterResult(ServerPlayer player, SetLobbyParticipantStatePayload request, Result.Status status, long revision) {
        try {
            ServerPlayNetworking.send(player, new Result(request.roomEpoch(), request.operationId(), revision, status));
        } catch (RuntimeException deliveryFailure) {
            Veiled.LOGGER.warn("Could not send roster operation result", deliveryFailure);
        }
    }

    /**
     * Registers serverbound types for client-to-server payloads and clientbound types for replies
     * and pushes. Lobby administration types go first. Fabric rejects registering the same type
     * twice, so this has to run only once.
     */
    public static void registerTypes() {
        LobbyAdministrationNetworking.registerTypes();
        // The ready toggle is registered here, but its handler is attached through
        // ParticipantRequestRoute in registerServer, not through a direct receiver.
        PayloadTypeRegistry.serverboundPlay().register(SetRoomReadyPayload.TYPE, SetRoomReadyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PanoramaProtocol.Command.TYPE, PanoramaProtocol.Command.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PanoramaProtocol.Upload.TYPE, PanoramaProtocol.Upload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PanoramaProtocol.Finish.TYPE, PanoramaProtocol.Finish.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PanoramaProtocol.Request.TYPE, PanoramaProtocol.Request.CODEC);
        // Status, Info and Chunk are the server's replies for the four panorama commands
        // registered above them.
        PayloadTypeRegistry.clientboundPlay().register(PanoramaProtocol.Status.TYPE, PanoramaProtocol.Status.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PanoramaProtocol.Info.TYPE, PanoramaProtocol.Info.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PanoramaProtocol.Chunk.TYPE, PanoramaProtocol.Chunk.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectionLedgerPayload.Discover.TYPE, SelectionLedgerPayload.Discover.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SelectionLedgerPayload.Discovered.TYPE, SelectionLedgerPayload.Discovered.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectionLedgerPayload.Refresh.TYPE, SelectionLedgerPayload.Refresh.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SelectionLedgerPayload.RefreshResult.TYPE, SelectionLedgerPayload.RefreshResult.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectHostedMapPayload.TYPE, SelectHostedMapPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SelectHostedMapPayload.Result.TYPE, SelectHostedMapPayload.Result.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HostedMapProgressPayload.TYPE, HostedMapProgressPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HostedMapProgressPayload.Cancel.TYPE, HostedMapProgressPayload.Cancel.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RoomReadyResultPayload.TYPE, RoomReadyResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartMatchResultPayload.TYPE, StartMatchResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetupPreviewProtocol.Request.TYPE, SetupPreviewProtocol.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SetupPreviewProtocol.Result.TYPE, SetupPreviewProtocol.Result.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ApplySetupPayload.TYPE, ApplySetupPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SetupApplyResultPayload.TYPE, SetupApplyResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RoomViewPayload.TYPE, RoomViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LobbySetupAccessPayload.TYPE, LobbySetupAccessPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetLobbyParticipantStatePayload.TYPE, SetLobbyParticipantStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SetLobbyParticipantStatePayload.Result.TYPE, SetLobbyParticipantStatePayload.Result.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchSetupPayload.TYPE, MatchSetupPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestMatchSetupPayload.TYPE, RequestMatchSetupPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SetupSnapshotPayload.TYPE, SetupSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SetupSnapshotFailurePayload.TYPE, SetupSnapshotFailurePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartMatchPayload.TYPE, StartMatchPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RosterSetupPayload.TYPE, RosterSetupPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GameSettingsPayload.TYPE, GameSettingsPayload.CODEC);
    }

    /**
     * Each receiver resolves the GameManager per packet from the packet's server instead of
     * holding a reference, so handlers always act on the current runtime.
     */
    public static void registerServer() {
        LobbyAdministrationNetworking.registerServer();
        // The route hands over a generic payload, so it is cast to the ready payload it was
        // registered for.
        ParticipantRequestRoute.READY.register((payload, context) -> ServerRuntime.get(context.server()).roomPresence().publishReady(context.player(), (SetRoomReadyPayload) payload));
        // The four panorama messages are passed unchanged, together with their sender, to the
        // panorama service.
        ServerPlayNetworking.registerGlobalReceiver(PanoramaProtocol.Command.TYPE, (payload, context) -> ServerRuntime.get(context.server()).panoramaService().command(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(PanoramaProtocol.Upload.TYPE, (payload, context) -> ServerRuntime.get(context.server()).panoramaService().upload(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(PanoramaProtocol.Finish.TYPE, (payload, context) -> ServerRuntime.get(context.server()).panoramaService().finish(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(PanoramaProtocol.Request.TYPE, (payload, context) -> ServerRuntime.get(context.server()).panoramaService().request(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(SelectionLedgerPayload.Discover.TYPE, (payload, context) -> ServerRuntime.get(context.server()).discoverHostedMapLedger(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(SelectionLedgerPayload.Refresh.TYPE, (payload, context) -> ServerRuntime.get(context.server()).refreshHostedMapLedger(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(SelectHostedMapPayload.TYPE, (payload, context) -> ServerRuntime.get(context.server()).selectHostedMap(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(HostedMapProgressPayload.Cancel.TYPE, (payload, context) -> ServerRuntime.get(context.server()).cancelHostedMap(context.player(), payload));
        // Preview is synchronous: the service builds the Result, and it is sent straight back to
        // the requester.
        ServerPlayNetworking.registerGlobalReceiver(SetupPreviewProtocol.Request.TYPE, (payload, context) -> ServerPlayNetworking.send(context.player(), ServerRuntime.get(context.server()).setupApplications().preview(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(ApplySetupPayload.TYPE, (payload, context) -> {
            var manager = ServerRuntime.get(context.server());
            // apply completes later. Its result is sent only if the current room epoch still
            // equals the epoch the client put in the payload; otherwise the outcome is dropped
            // without a reply.
            manager.setupApplications().apply(context.player(), payload).thenAccept(result -> {
                if (manager.roomEpoch().equals(payload.roomEpoch())) {
                    manager.setupAccess().sendSetupResult(context.player(), result);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(SetLobbyParticipantStatePayload.TYPE, SetupNetworking::setParticipantState);
        // The reply carries the client's request id, whether it is a snapshot or a failure, so the
        // client can match it to its request. Players without setup access get the "unavailable"
        // key, and any runtime error gets "snapshot_failed".
        ServerPlayNetworking.registerGlobalReceiver(RequestMatchSetupPayload.TYPE, (payload, context) -> {
            var player = context.player();
            try {
                var manager = ServerRuntime.get(context.server());
                if (!manager.setupAccess().canOpenLobbySetup(player)) {
                    ServerPlayNetworking.send(player, new SetupSnapshotFailurePayload(payload.requestId(), "error.veiled.setup.unavailable"));
                    return;
                }
                manager.setupAccess().sendSetupSnapshot(player, payload.requestId());
            } catch (RuntimeException exception) {
                Veiled.LOGGER.error("Could not send match setup snapshot to {}", player.getUUID(), exception);
                // The failure reply is wrapped separately so a broken connection does not throw
                // out of the handler after the original error is logged.
                try {
                    ServerPlayNetworking.send(player, new SetupSnapshotFailurePayload(payload.requestId(), "error.veiled.setup.snapshot_failed"));
                } catch (RuntimeException deliveryFailure) {
                    Veiled.LOGGER.warn("Setup failure response could not be sent to {}", player.getUUID(), deliveryFailure);
                }
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(StartMatchPayload.TYPE, (payload, context) -> {
            var manager = ServerRuntime.get(context.server());
            // The start result is sent first. If the player can still open setup afterwards, a
            // refreshed snapshot follows, so the client's view reflects the attempt.
            ServerPlayNetworking.send(context.player(), new StartMatchResultPayload(manager.setupApplications().start(context.player(), payload)));
            if (manager.setupAccess().canOpenLobbySetup(context.player())) {
                manager.setupAccess().sendSetupSnapshot(context.player(), SetupSnapshotPayload.PUSH);
            }
        });
    }

}
