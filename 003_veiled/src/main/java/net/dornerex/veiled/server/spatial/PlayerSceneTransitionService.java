/*
 * Moves players into the public lobby, a fallback location or a recovery scene, depending on the
 * lobby's current availability. begin queues a Transfer in the insertion-ordered pending map and
 * records a PENDING placement. attempt then teleports the player if needed. For the public lobby
 * or fallback, attempt marks the placement PLACED and removes the transfer; a recovery placement
 * stays queued. Failures go through retainFailure, which requeues the transfer 20 ticks later and
 * detaches the player into recovery. tick retries the queue within per-tick count and time limits.
 * stopTransfers drops all queued work, and the public state-changing methods require the server
 * thread.
 */
package net.dornerex.veiled.server.spatial;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.MapWorldValidator;
import net.dornerex.veiled.mixin.persistence.PlayerListDataAccess;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.connection.PlayerSafetyPolicy;
import net.dornerex.veiled.server.lobby.LobbyAvailability;
import net.dornerex.veiled.server.lobby.LobbyRecoveryScene;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.PublicLobbyRuntime;
import net.dornerex.veiled.server.runtime.InventoryPolicy;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class PlayerSceneTransitionService {
    private final MinecraftServer server;
    private final PlayerSpatialContexts contexts;
    private final PublicLobbyCoordinator lobby;
    /**
     * When non-null, enterLobby hands the player to this consumer and does none of the tracking
     * below.
     */
    private final Consumer<ServerPlayer> hostedPlacement;
    /**
     * Used as a round-robin queue: tick reads the first entry and moves it to the end. There is
     * one entry per UUID.
     */
    private final LinkedHashMap<UUID, Transfer> pending = new LinkedHashMap<>();
    /**
     * Last known placement per UUID. Readers also compare the player instance, so records left by
     * a previous connection do not count.
     */
    private final Map<UUID, ParticipantPlacement> placements = new HashMap<>();
    /**
     * Set by stopTransfers and never cleared in this class.
     */
    private boolean stopping;

    public PlayerSceneTransitionService(MinecraftServer server, PublicLobbyCoordinator lobby,
                                        PlayerSpatialContexts contexts, Consumer<ServerPlayer> hostedPlacement) {
        this.server = Objects.requireNonNull(server);
        this.lobby = Objects.requireNonNull(lobby);
        this.contexts = Objects.requireNonNull(contexts);
        this.hostedPlacement = hostedPlacement;
    }

    public void requestLobby(ServerPlayer player) {
        requireServerThread();
        if (stopping || !current(player)) {
            return;
        }

        // Queues the transfer without attempting it now. tick performs the attempt later, and
        // failures here are retained rather than rethrown.
        Transfer transfer = begin(player);
        try {
            leaveMembership(player);
            attachRecovery(player);
        } catch (RuntimeException error) {
            retainFailure(transfer, error);
        }
    }

    public void enterLobby(ServerPlayer player) {
        requireServerThread();
        if (hostedPlacement != null) {
            hostedPlacement.accept(player);
            return;
        }
        if (!current(player)) {
            return;
        }
        // While stopping, the player is teleported directly with no queue entry or placement
        // record.
        if (stopping) {
            place(player);
            return;
        }

        Transfer transfer = begin(player);
        try {
            attempt(transfer);
        } catch (RuntimeException error) {
            retainFailure(transfer, error);
            // Rethrown after retaining so callers such as evacuateRuntimes can see the failure.
            throw error;
        }
    }

    private Transfer begin(ServerPlayer player) {
        Transfer transfer = new Transfer(player, server.getTickCount(), false);
        // putLast replaces any earlier transfer for the same UUID. finish and retainFailure
        // compare by identity, so the replaced transfer is then ignored.
        pending.putLast(player.getUUID(), transfer);
        recordPlacement(player, lobby.availability(), ParticipantPlacement.State.PENDING);
        return transfer;
    }

    private void attempt(Transfer transfer) {
        ServerPlayer player = transfer.player();
        LobbyAvailability availability = lobby.availability();
        // Returns without finishing, so the transfer stays queued and tick retries it.
        if (availability.destination() == LobbyAvailability.Destination.UNAVAILABLE) {
            return;
        }

        boolean inRecovery = inRecovery(player);
        // && binds tighter than ||. The player is teleported unless already validly in recovery,
        // and a recovering player headed for the public lobby is still moved when not standing
        // safely.
        if (!inRecovery || availability.destination() == LobbyAvailability.Destination.PUBLIC_LOBBY && !safeStanding(player)) {
            recordPlacement(player, availability, ParticipantPlacement.State.PENDING);
            place(player);
        }
        switch (availability.destination()) {
            case PUBLIC_LOBBY -> {
                // Throws when no ready lobby exists; the caller handles this like any other
                // runtime failure.
                PublicLobbyRuntime runtime = lobby.readyLobby().orElseThrow();
                runtime.admit(player);
                VoiceRoutingRegistry.forServer(server).attach(player, player.getUUID(),
                        runtime.prepared().acoustics().contextId(), SpatialVoiceSnapshot.Status.ACTIVE,
                        SpatialVoiceSnapshot.Role.PARTICIPANT);
                recordPlacement(player, availability, ParticipantPlacement.State.PLACED);
                finish(transfer);
            }
            case FALLBACK -> {
                VoiceRoutingRegistry.forServer(server).unmanaged(player);
                recordPlacement(player, availability, ParticipantPlacement.State.PLACED);
                finish(transfer);
            }
            // Not finished: the transfer stays pending, so later ticks keep retrying until
            // availability changes.
            case RECOVERY -> {
                attachRecovery(player);
                if (!validRecoveryPose(player)) {
                    throw new IllegalStateException("Invalid recovery placement");
                }

                recordPlacement(player, availability, ParticipantPlacement.State.PLACED);
            }
            case UNAVAILABLE -> throw new IllegalStateException("Lobby destination is unavailable");
        }
    }

    private void recordPlacement(ServerPlayer player, LobbyAvailability availability, ParticipantPlacement.State state) {
        placements.put(player.getUUID(), new ParticipantPlacement(player, availability.destination(), availability.generation(), state));
    }

    /**
     * Memberships are left and the player is reset before the teleport, so nothing from the
     * previous scene carries over.
     */
    private void place(ServerPlayer player) {
        leaveMembership(player);
        applyWaitingPolicy(player);
        attachRecovery(player);
        WorldLocation destination = lobby.currentDestination();
        if (lobby.enabled()) {
            // When the lobby is enabled, the destination is checked before the teleport and the
            // player's resulting position is checked after it.
            MapWorldValidator.requireSafeStanding(destination.level(), destination.position());
        }
        MinecraftPlayerAdapter.teleport(player, destination.level(), destination.position());
        // Throws if the teleport did not land in the destination's level and target region, which
        // sends the caller down its failure path.
        if (player.level() != destination.level() || !destination.position().target().contains(player.getX(), player.getY(), player.getZ())) {
            throw new IllegalStateException("Lobby placement did not reach the permanent destination");
        }
        if (lobby.enabled()) {
            requireSafeStanding(player);
        }
    }

    /**
     * Resets the player to a plain adventure-mode state: containers closed, not riding, inventory
     * cleared, physics and gravity on, visible and not glowing.
     */
    private static void applyWaitingPolicy(ServerPlayer player) {
        player.closeContainer();
        player.stopRiding();
        InventoryPolicy.clear(player);
        PlayerSafetyPolicy.enforce(player);
        player.setGameMode(GameType.ADVENTURE);
        player.noPhysics = false;
        player.setNoGravity(false);
        player.setInvisible(false);
        player.setGlowingTag(false);
    }

    private static void requireSafeStanding(ServerPlayer player) {
        // Checks the player's actual position and rotation rather than the intended destination.
        MapWorldValidator.requireSafeStanding(player.level(), new PositionRegion(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), 0.3));
    }

    /**
     * Only the two listed exception types become false; any other exception propagates.
     */
    private static boolean safeStanding(ServerPlayer player) {
        try {
            requireSafeStanding(player);
            return true;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    /**
     * Does nothing unless recoveryBoundary returns a projection, which requires a recovery scene
     * in the player's level and a pending or valid recovery placement.
     */
    private void attachRecovery(ServerPlayer player) {
        var projection = recoveryBoundary(player);
        if (projection == null) {
            return;
        }

        // A player who is not in adventure mode or has noPhysics set gets the full waiting reset,
        // including the inventory clear.
        if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE || player.noPhysics) {
            applyWaitingPolicy(player);
        } else if (!projection.context().equals(contexts.current(player).context().orElse(null))) {
            // Already in waiting mode; only reset movement when entering the recovery context.
            player.stopRiding();
            player.setNoGravity(false);
            PlayerSafetyPolicy.enforce(player);
        }
        // Boundaries are refreshed whenever a projection exists, even when no reset was needed.
        ServerRuntime.get(server).boundaries().refresh(player);
    }

    /**
     * Drops this instance's queue and placement records, then detaches it from voice, lobby,
     * tutorials and spatial context.
     */
    public void leave(ServerPlayer player) {
        requireServerThread();
        disconnect(player);
        leaveMembership(player);
    }

    private void leaveMembership(ServerPlayer player) {
        VoiceRoutingRegistry.forServer(server).transitioning(player);
        lobby.readyLobby().ifPresent(runtime -> runtime.forget(player));
        GameManager manager = ServerRuntime.find(server);
        if (manager != null) {
            manager.tutorials().disconnect(player);
        }
        contexts.clear(player);
    }

    /**
     * Requeues a failed transfer and parks the player in recovery without rethrowing.
     */
    private void retainFailure(Transfer transfer, RuntimeException failure) {
        ServerPlayer player = transfer.player();
        // Ignores the failure when stopping, when the player is gone, or when a newer transfer has
        // replaced this one.
        if (stopping || !current(player) || pending.get(player.getUUID()) != transfer) {
            return;
        }

        // Retries 20 ticks later. A failure at tick 1000 retries at tick 1020. The new transfer is
        // marked as already reported, so its own later failures are not logged again.
        pending.putLast(player.getUUID(), new Transfer(player, server.getTickCount() + 20L, true));
        recordPlacement(player, lobby.availability(), ParticipantPlacement.State.PENDING);
        // Cleanup errors are attached as suppressed exceptions so they do not hide the original
        // failure.
        try {
            leaveMembership(player);
        } catch (RuntimeException cleanup) {
            failure.addSuppressed(cleanup);
        }
        try {
            attachRecovery(player);
        } catch (RuntimeException cleanup) {
            failure.addSuppressed(cleanup);
        }
        if (!transfer.failureReported()) {
            Veiled.LOGGER.warn("Lobby placement failed for {}", player.getUUID(), failure);
        }
    }

    public void tick() {
        if (stopping || pending.isEmpty()) {
            return;
        }
        PreparationLimits limits = lobby.placementLimits();
        long started = System.nanoTime();
        // Bounded by both the queue size and the configured per-tick count, so no transfer is
        // visited twice in one tick.
        int budget = Math.min(pending.size(), limits.participantsPerTick());
        // The first transfer is always processed. The elapsed-time budget applies only from the
        // second one on.
        for (int checked = 0; checked < budget && !pending.isEmpty()
                && (checked == 0 || System.nanoTime() - started < limits.participantNanosPerTick()); checked++) {
            Transfer transfer = pending.firstEntry().getValue();
            ServerPlayer player = transfer.player();
            // A removed or replaced player is dropped from the queue and placement records instead
            // of being attempted.
            if (!current(player)) {
                disconnect(player);
                continue;
            }

            // Moves the transfer to the end before attempting it, so the next iteration reaches
            // the next queued player.
            pending.putLast(player.getUUID(), transfer);
            // Transfers still inside their retry delay stay queued but are skipped.
            if (server.getTickCount() >= transfer.retryAt()) {
                try {
                    attempt(transfer);
                } catch (RuntimeException failure) {
                    retainFailure(transfer, failure);
                }
            }
        }
    }

    public void stopTransfers() {
        requireServerThread();
        stopping = true;
        pending.clear();
        placements.clear();
    }

    public void evacuateRuntimes() {
        RuntimeException failure = null;
        // Copies the player list before iterating, because enterLobby teleports players while the
        // loop runs.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            if (!RuntimeDimensionIds.isRuntime(player.level())) {
                continue;
            }

            try {
                enterLobby(player);
                // Verifies that the player actually left the runtime dimension before their data
                // is saved.
                if (RuntimeDimensionIds.isRuntime(player.level())) {
                    throw new IllegalStateException("Player remains in a disposable level");
                }

                ((PlayerListDataAccess) server.getPlayerList()).veiled$playerDataStorage().save(player);
            } catch (RuntimeException failed) {
                // Keeps the first failure as the thrown one and attaches later ones as suppressed.
                // Every player is tried before it throws.
                if (failure == null) {
                    failure = failed;
                } else {
                    failure.addSuppressed(failed);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void disconnect(ServerPlayer player) {
        // Removes entries only when they belong to this exact instance, so a newer connection's
        // entries survive.
        pending.computeIfPresent(player.getUUID(), (id, transfer) -> transfer.player() == player ? null : transfer);
        placements.computeIfPresent(player.getUUID(), (id, placement) -> placement.player() == player ? null : placement);
    }

    public void changedLevel(ServerPlayer player) {
        requireServerThread();
        // A fallback placement ends once the player changes level.
        if (ownsPlacement(player, LobbyAvailability.Destination.FALLBACK)) {
            placements.remove(player.getUUID());
        }
    }

    /**
     * Removes the transfer only if it is still the queued one for its UUID.
     */
    private boolean finish(Transfer transfer) {
        UUID id = transfer.player().getUUID();
        if (pending.get(id) != transfer) {
            return false;
        }
        pending.remove(id);
        return true;
    }

    /**
     * Compares the instance, so a pending transfer from an earlier connection does not count.
     */
    public boolean hasPendingPlacement(ServerPlayer player) {
        Transfer transfer = pending.get(player.getUUID());
        return transfer != null && transfer.player() == player;
    }

    public boolean inRecovery(ServerPlayer player) {
        // Requires both a placed recovery record and a pose the current recovery scene accepts.
        return placed(player, LobbyAvailability.Destination.RECOVERY) && validRecoveryPose(player);
    }

    public boolean isFallbackWaiting(ServerPlayer player) {
        return current(player) && ownsFallbackPlacement(player);
    }

    /**
     * True only while not stopping and with the lobby disabled, when this instance holds a PLACED
     * fallback record, has no pending transfer, and is in the recovery location's level.
     */
    public boolean ownsFallbackPlacement(ServerPlayer player) {
        return !stopping && !lobby.enabled()
                && ownsPlacement(player, LobbyAvailability.Destination.FALLBACK)
                && !hasPendingPlacement(player)
                && player.level() == lobby.recoveryLocation().level();
    }

    public SpatialBoundaryService.Projection recoveryBoundary(ServerPlayer player) {
        LobbyRecoveryScene scene = lobby.recoveryScene();
        if (scene == null || stopping || !current(player) || player.level() != scene.projection().level()) {
            return null;
        }

        // Only a pending transfer or a valid recovery placement keeps the player inside the
        // recovery projection.
        return hasPendingPlacement(player) || inRecovery(player) ? scene.projection() : null;
    }

    public List<ServerPlayer> recoveryOccupants() {
        // Only players with a pending transfer are considered.
        return pending.values().stream().map(Transfer::player)
                .filter(player -> recoveryBoundary(player) != null).toList();
    }

    private boolean validRecoveryPose(ServerPlayer player) {
        LobbyRecoveryScene scene = lobby.recoveryScene();
        return scene != null && scene.accepts(player);
    }

    private boolean placed(ServerPlayer player, LobbyAvailability.Destination destination) {
        return current(player) && ownsPlacement(player, destination);
    }

    /**
     * Requires the same player instance, the given destination and the PLACED state; a PENDING
     * record never counts.
     */
    private boolean ownsPlacement(ServerPlayer player, LobbyAvailability.Destination destination) {
        ParticipantPlacement evidence = placements.get(player.getUUID());
        return evidence != null && evidence.player() == player && evidence.destination() == destination
                && evidence.state() == ParticipantPlacement.State.PLACED;
    }

    private boolean current(ServerPlayer player) {
        // A player counts only if not removed and still the instance the player list holds for
        // that UUID.
        return !player.isRemoved() && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private void requireServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Scene transitions require the server thread");
        }
    }

    /**
     * retryAt is the server tick from which tick may attempt the transfer. failureReported
     * suppresses repeat warnings.
     */
    private record Transfer(ServerPlayer player, long retryAt, boolean failureReported) {
    }
}
