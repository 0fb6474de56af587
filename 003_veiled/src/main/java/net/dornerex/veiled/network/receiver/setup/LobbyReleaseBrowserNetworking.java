/*
 * Serves the admin release browser. One receiver takes each browse, inspect, selection,
 * retirement, rebuild or reconcile request and checks, in order, admission, permission, freshness
 * and busy state. It then starts asynchronous work on the lobby release administration. When the
 * work finishes, the reply is built on the server executor and sent only if the same connection
 * and player are still present and still permitted. Replies go through the send overloads, which
 * attach a freshly projected page whenever a manager is passed. Failures get a random incident id
 * that appears both in the log and in the FAILED reply.
 */
package net.dornerex.veiled.network.receiver.setup;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.network.payload.setup.room.LobbyReleaseBrowserRequest;
import net.dornerex.veiled.network.payload.setup.room.LobbyReleaseBrowserResult;
import net.dornerex.veiled.network.view.setup.room.LobbyReleasePage;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.AdmissionDecision;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.lobby.LobbyReleaseAdministration;
import net.dornerex.veiled.server.lobby.LobbyReleaseBrowserProjector;
import net.dornerex.veiled.server.lobby.LobbyReleaseInventory;
import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionChange;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionCoordinator;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class LobbyReleaseBrowserNetworking {
    private LobbyReleaseBrowserNetworking() {
    }

    static void registerTypes() {
        PayloadTypeRegistry.serverboundPlay().register(
                LobbyReleaseBrowserRequest.TYPE,
                LobbyReleaseBrowserRequest.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                LobbyReleaseBrowserResult.TYPE,
                LobbyReleaseBrowserResult.CODEC
        );
    }

    static void registerServer() {
        ServerPlayNetworking.registerGlobalReceiver(
                LobbyReleaseBrowserRequest.TYPE,
                LobbyReleaseBrowserNetworking::receive
        );
    }

    private static void receive(
            LobbyReleaseBrowserRequest request,
            ServerPlayNetworking.Context context
    ) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        GameManager manager = ServerRuntime.get(server);
        ParticipantNetworkRuntime network = manager.participantNetwork();
        // PAGE and INSPECT count as READ traffic; every other action is PRIVATE.
        ParticipantNetworkRuntime.Traffic traffic =
                request.action() == LobbyReleaseBrowserRequest.Action.PAGE
                        || request.action() == LobbyReleaseBrowserRequest.Action.INSPECT
                        ? ParticipantNetworkRuntime.Traffic.READ
                        : ParticipantNetworkRuntime.Traffic.PRIVATE;
        AdmissionDecision admission = network.tryAdmit(server, player, traffic);
        // A deferred request gets a BUSY reply only when admitFeedback allows one; any other
        // non-admitted decision is dropped silently.
        if (admission instanceof AdmissionDecision.Deferred) {
            if (network.admitFeedback(server, player)) {
                send(player, request, LobbyReleaseBrowserResult.Status.BUSY, null);
            }
            return;
        }
        if (!(admission instanceof AdmissionDecision.Admitted)) {
            return;
        }
        if (!allowed(manager, player, request)) {
            // BUSY above and FORBIDDEN here pass no manager, so these replies carry no page.
            send(player, request, LobbyReleaseBrowserResult.Status.FORBIDDEN, null);
            return;
        }
        LobbyReleaseAdministration releases = manager.lobbyReleaseAdministration();
        // A page request is answered straight from current state, without starting new work, while
        // a selection observation is already recorded or storage is busy.
        if (request.action() == LobbyReleaseBrowserRequest.Action.PAGE
                && (releases.hasObservedSelection() || releases.storageBusy())) {
            send(
                    player,
                    request,
                    LobbyReleaseBrowserResult.Status.PAGE,
                    manager
            );
            return;
        }
        LobbyReleasePage.Identity identity = request.identity().orElse(null);
        LobbyReleaseInventory.Snapshot inventory = releases.inventory();
        // Mutating actions must name the inventory generation the server currently holds;
        // non-mutating actions skip that check.
        boolean mutation = request.action().requiresRelease()
                || request.action() == LobbyReleaseBrowserRequest.Action.REBUILD
                || request.action() == LobbyReleaseBrowserRequest.Action.RECONCILE_RETIREMENT;
        boolean fresh = !mutation || inventory.generation() == request.inventoryGeneration();
        // Actions outside this list must also match the current selection revision. For example, a
        // STABILITY request carrying selection revision 4 while the server is at revision 5 ends
        // as STALE.
        if (fresh
                && request.action() != LobbyReleaseBrowserRequest.Action.PAGE
                && request.action() != LobbyReleaseBrowserRequest.Action.INSPECT
                && request.action() != LobbyReleaseBrowserRequest.Action.REBUILD
                && request.action() != LobbyReleaseBrowserRequest.Action.RETIRE
                && request.action() != LobbyReleaseBrowserRequest.Action.RECONCILE_RETIREMENT) {
            fresh = request.selectionRevision() == releases.selectionRevision();
        }
        // A named release must still appear in the inventory with the same release id and manifest
        // digest; otherwise the request is stale.
        if (fresh
                && identity != null
                && inventory.entries().stream().noneMatch(entry -> entry.identity() != null
                        && entry.identity().releaseId().equals(identity.releaseId())
                        && entry.identity().releaseManifestSha256().equals(identity.digest()))) {
            fresh = false;
        }
        // A stale reply still carries a freshly projected page.
        if (!fresh) {
            send(
                    player,
                    request,
                    LobbyReleaseBrowserResult.Status.STALE,
                    manager
            );
            return;
        }
        boolean offlineDisable = request.action() == LobbyReleaseBrowserRequest.Action.DISABLE
                || request.action() == LobbyReleaseBrowserRequest.Action.CLEAR;
        // DISABLE and CLEAR are refused with OFFLINE_DECOMMISSION_REQUIRED when the administration
        // reports that an offline decommission is needed.
        if (offlineDisable && releases.requiresOfflineDecommission()) {
            send(
                    player,
                    request,
                    LobbyReleaseBrowserResult.Status.OFFLINE_DECOMMISSION_REQUIRED,
                    manager
            );
            return;
        }
        LobbySelectionCoordinator.Status selection = releases.selectionStatus();
        // Because && binds tighter than ||, busy storage or a busy selection blocks every action.
        // A server that is not waiting-operational blocks all actions except PAGE, INSPECT and
        // REBUILD.
        boolean blocked = releases.storageBusy()
                || selection.busy()
                || request.action() != LobbyReleaseBrowserRequest.Action.PAGE
                        && request.action() != LobbyReleaseBrowserRequest.Action.INSPECT
                        && request.action() != LobbyReleaseBrowserRequest.Action.REBUILD
                        && !manager.isWaitingOperational();
        if (blocked) {
            send(
                    player,
                    request,
                    LobbyReleaseBrowserResult.Status.BUSY,
                    manager
            );
            return;
        }
        // The connection is captured now so that the completion handler can tell whether a reply
        // would reach this same connection or a later one.
        Connection connection = ((HostingCommonConnectionAccess) player.connection)
                .veiled$connection();
        try {
            // The reconcile actions require an operation id. When it is absent, orElseThrow
            // raises, and the catch below turns that into a FAILED reply.
            CompletableFuture<?> work = switch (request.action()) {
                case PAGE -> releases.observeSelection();
                case INSPECT -> releases.inspectRelease(
                        identity.releaseId(),
                        identity.digest()
                );
                case SELECT -> releases.changeSelection(
                        new LobbySelectionChange.Select(
                                identity.releaseId(),
                                Optional.of(identity.digest())
                        )
                );
                case RETIRE -> releases.retire(
                        identity.releaseId(),
                        identity.digest(),
                        request.inventoryGeneration()
                );
                // After the rebuilt inventory is ready, rebuild chains a fresh selection
                // observation, run on the server executor.
                case REBUILD -> releases.rebuildInventory()
                        .thenComposeAsync(snapshot ->
                                releases.observeSelection(), server);
                case DISABLE -> releases.changeSelection(new LobbySelectionChange.Disable());
                case CLEAR -> releases.changeSelection(new LobbySelectionChange.ClearTarget());
                case STABILITY -> releases.changeSelection(
                        new LobbySelectionChange.UpdateStability(request.stabilityMillis())
                );
                case RECONCILE_SELECTION -> releases.reconcileSelection(
                        request.operationId().orElseThrow()
                );
                case RECONCILE_RETIREMENT -> releases.reconcileRetirement(
                        request.operationId().orElseThrow()
                );
            };
            // Runs on the server executor once the work completes, whether it succeeded or failed.
            work.whenCompleteAsync((value, error) -> {
                // Reply only while the same connection is live and the player is still allowed
                ServerPlayer current = server.getPlayerList().getPlayer(player.getUUID());
                // connected is true only when four things hold: a player with this UUID is online,
                // the captured connection is still open, it is the connection that player now
                // uses, and allowed still passes. A player who reconnected or lost permission
                // counts as gone.
                boolean connected = current != null
                        && connection.isConnected()
                        && ((HostingCommonConnectionAccess) current.connection)
                                .veiled$connection() == connection
                        && allowed(manager, current, request);
                // Errors and uncommitted writes are still logged through fail when no player can
                // receive the reply.
                if (error != null) {
                    fail(connected ? current : null, request, manager, error);
                    return;
                }
                if (value instanceof DurableWriteResult.NotCommitted<?> rejected) {
                    fail(connected ? current : null, request, manager, rejected.cause());
                    return;
                }
                // An unresolved durable write is logged and reported as UNRESOLVED with the
                // attempt's operation id; nothing is sent if the player is gone.
                if (value instanceof DurableWriteResult.Unresolved<?> unresolved) {
                    UUID operation = unresolved.attempt().operationId();
                    Veiled.LOGGER.warn(
                            "Lobby release browser {} requires reconciliation for {}",
                            request.action(), operation, unresolved.cause()
                    );
                    if (connected) {
                        send(
                                current,
                                request,
                                LobbyReleaseBrowserResult.Status.UNRESOLVED,
                                manager,
                                Optional.of(operation)
                        );
                    }
                    return;
                }
                if (!connected) {
                    return;
                }
                // The generation is checked again after an inspection; if it changed while the
                // work ran, the reply is STALE instead of an inspection result.
                if (request.action() == LobbyReleaseBrowserRequest.Action.INSPECT
                        && releases.inventory().generation() != request.inventoryGeneration()) {
                    send(
                            current,
                            request,
                            LobbyReleaseBrowserResult.Status.STALE,
                            manager
                    );
                } else if (value instanceof LobbyReleaseAdministration.HostInspection inspection) {
                    // The checked host summary holds the map's Minecraft version, the adapter
                    // contract, the primary stem, and the minY and height bounds.
                    PrimaryLobbyHostContract host = inspection.host();
                    LobbyReleaseBrowserResult.CheckedHost checkedHost =
                            new LobbyReleaseBrowserResult.CheckedHost(
                                    host.mapCompatibility().minecraftVersion(),
                                    host.adapterContract(),
                                    host.primaryStem(),
                                    host.minY(),
                                    host.height()
                            );
                    send(
                            current,
                            request,
                            inspection.compatible()
                                    ? LobbyReleaseBrowserResult.Status.VERIFIED_COMPATIBLE
                                    : LobbyReleaseBrowserResult.Status.VERIFIED_INCOMPATIBLE,
                            manager,
                            Optional.empty(),
                            Optional.of(checkedHost)
                    );
                } else {
                    // Any other successful value becomes PAGE for a page request and COMMITTED for
                    // every other action.
                    send(
                            current,
                            request,
                            request.action() == LobbyReleaseBrowserRequest.Action.PAGE
                                    ? LobbyReleaseBrowserResult.Status.PAGE
                                    : LobbyReleaseBrowserResult.Status.COMMITTED,
                            manager
                    );
                }
            }, server);
        } catch (RuntimeException failure) {
            // A synchronous exception while starting the work sends FAILED to the original player,
            // without the connection check.
            fail(player, request, manager, failure);
        }
    }

    /**
     * Permission needs three things: the request's room epoch equals the administration's current
     * one, the player can administer, and the server has no hosted server context.
     */
    private static boolean allowed(
            GameManager manager,
            ServerPlayer player,
            LobbyReleaseBrowserRequest request
    ) {
        return manager.roomPresence().lobbyAdministration().roomEpoch().equals(request.roomEpoch())
                && VeiledPermissions.canAdminister(player.createCommandSourceStack())
                && HostedServerContexts.get(player.level().getServer()) == null;
    }

    private static void fail(
            ServerPlayer player,
            LobbyReleaseBrowserRequest request,
            GameManager manager,
            Throwable failure
    ) {
        // A random incident id links the warning in the log to the FAILED reply, which is sent
        // only when a player is given.
        UUID incident = UUID.randomUUID();
        Veiled.LOGGER.warn(
                "Lobby release browser {} failed, release {}, inventory generation {}, selection revision {}, incident {}",
                request.action(), request.identity().orElse(null),
                request.inventoryGeneration(), request.selectionRevision(),
                incident, failure
        );
        if (player != null) {
            send(
                    player,
                    request,
                    LobbyReleaseBrowserResult.Status.FAILED,
                    manager,
                    Optional.of(incident)
            );
        }
    }

    /**
     * Each shorter overload fills its missing optionals with empty values.
     */
    private static void send(
            ServerPlayer player,
            LobbyReleaseBrowserRequest request,
            LobbyReleaseBrowserResult.Status status,
            GameManager manager
    ) {
        send(player, request, status, manager, Optional.empty());
    }

    private static void send(
            ServerPlayer player,
            LobbyReleaseBrowserRequest request,
            LobbyReleaseBrowserResult.Status status,
            GameManager manager,
            Optional<UUID> incident
    ) {
        send(player, request, status, manager, incident, Optional.empty());
    }

    private static void send(
            ServerPlayer player,
            LobbyReleaseBrowserRequest request,
            LobbyReleaseBrowserResult.Status status,
            GameManager manager,
            Optional<UUID> incident,
            Optional<LobbyReleaseBrowserResult.CheckedHost> checkedHost
    ) {
        // Nothing is sent when the client has not declared that it can receive the result type.
        if (!ServerPlayNetworking.canSend(
                player,
                LobbyReleaseBrowserResult.TYPE
        )) {
            return;
        }
        // The page is projected from the administration, the public lobby's lifecycle status, the
        // requested page and the waiting-operational flag; a null manager leaves the page empty.
        Optional<LobbyReleasePage> page = Optional.ofNullable(manager)
                .map(value -> LobbyReleaseBrowserProjector.view(
                        value.lobbyReleaseAdministration(),
                        value.publicLobby().lifecycleStatus(),
                        request.page(),
                        value.isWaitingOperational()
                ));
        ServerPlayNetworking.send(player, new LobbyReleaseBrowserResult(
                request.roomEpoch(), request.requestId(), status, page, incident,
                checkedHost
        ));
    }
}
