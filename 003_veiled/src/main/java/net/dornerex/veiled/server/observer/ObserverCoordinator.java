/*
 * Moves players into and out of observer mode for the active match and keeps their presentation in
 * step. Registrations live in MatchAudienceService. Players whose move back to waiting has not
 * completed sit in the evacuating map, keyed to the match they left, and players whose match view
 * must be closed sit in endedViews until a session-ended packet goes out. State changes go through
 * changed(), which runs the moderation and voice callbacks and then synchronize(); a failed
 * synchronization leaves a pending flag that tick() retries. tick() also enforces observer game
 * mode, visibility and boundaries, retries evacuations and publishes observer snapshots to the
 * match host.
 */
package net.dornerex.veiled.server.observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.network.payload.match.SessionEndedPayload;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverAccessPolicy;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.connection.PlayerSafetyPolicy;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.dornerex.veiled.server.runtime.InventoryPolicy;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ObserverCoordinator {
    private final MinecraftServer server;
    private final MatchAudienceService observers;
    private final ObserverPresentation presentation;
    private final ObserverAdmissionAccess admission;
    private final ObserverTransitions transitions;
    private final Runnable publishModeration;
    private final Runnable refreshObserverVoice;
    public record EvacuationStatus(UUID playerId, MatchId matchId, String dimension, boolean online) {
    }

    /**
     * Entries stay until evacuate() completes, the player is found offline, or disconnected()
     * clears them, so tick() keeps retrying failed evacuations.
     */
    private final Map<UUID, MatchId> evacuating = new HashMap<>();
    /**
     * Players owed a SessionEndedPayload for the mapped match; synchronize() drains it, sending
     * only to players still online.
     */
    private final Map<UUID, MatchId> endedViews = new HashMap<>();
    /**
     * Set by changed() and by a failed publication in tick(); cleared only when synchronize()
     * finishes without an exception.
     */
    private boolean synchronizationPending;

    public ObserverCoordinator(
            MinecraftServer server,
            MatchAudienceService observers,
            ObserverPresentation presentation,
            ObserverAdmissionAccess admission,
            ObserverTransitions transitions,
            Runnable publishModeration,
            Runnable refreshObserverVoice
    ) {
        this.server = server;
        this.observers = observers;
        this.presentation = presentation;
        this.admission = admission;
        this.transitions = transitions;
        this.publishModeration = publishModeration;
        this.refreshObserverVoice = refreshObserverVoice;
    }

    private GameSession session() {
        ObserverAdmissionAccess.ActiveMatch active = admission.activeMatch();
        return active == null ? null : active.session();
    }

    /**
     * Compares by identity, so only the exact ServerLevel instance of the active match counts.
     */
    private boolean isActiveMatchLevel(Level level) {
        ObserverAdmissionAccess.ActiveMatch active = admission.activeMatch();
        return active != null && active.level() == level;
    }

    /**
     * Puts the player into observer mode for the active match; if they already observe it in the
     * same mode and level, only their view is resent. On a runtime failure after setup the
     * registration is dropped, the player is queued for evacuation and the original exception is
     * rethrown with any recovery failure suppressed.
     */
    public void observe(ServerPlayer player, ObserverMode mode) {
        // Called before validation; the code below then reads activeMatch() without a null check.
        admission.requireSession();
        ObserverAccessPolicy.validate(
                session(),
                player.getUUID(),
                mode,
                VeiledPermissions.canAdminister(player.createCommandSourceStack())
        );
        ObserverAdmissionAccess.ActiveMatch active = admission.activeMatch();
        UUID id = player.getUUID();
        // A player with an open workspace or a pending evacuation cannot be admitted until that
        // finishes.
        if (admission.hasWorkspace(id) || evacuating.containsKey(id)) {
            throw new IllegalStateException("Leave the current workspace before observing");
        }
        ObserverEntry previous = observers.find(id).orElse(null);
        // An existing entry for a different match means the earlier association was never cleared.
        if (previous != null && !previous.matchId().equals(active.session().matchId())) {
            throw new IllegalStateException("Stale observer association");
        }
        ServerLevel destination = active.level();
        // Same mode in the destination level needs no transition, so only the client view is
        // refreshed.
        if (previous != null && previous.mode() == mode && player.level() == destination) {
            resynchronize(player);
            return;
        }
        PositionRegion spawn = active.spawn();
        if (spawn == null) {
            throw new IllegalStateException("Observer destination is unavailable");
        }
        // Visibility preparation opened here is closed in the finally block, unless the player
        // ended up queued for evacuation, in which case evacuate() closes it.
        presentation.prepareVisibility(id);
        transitions.leaveScene(player);
        transitions.beginWaitingPlacement(id);
        ObserverPortalCollisionPolicy.clear(player);
        try {
            // A mode switch removes the old entry and marks its view ended; the mark is withdrawn
            // again once the new registration succeeds, so the ended payload only goes out if the
            // switch fails.
            if (previous != null) {
                observers.remove(id);
                changed();
                clearPresentation(player, previous.matchId());
            }
            applyState(player, mode);
            // Teleports only on first admission or from another level; a mode switch inside the
            // match level keeps the player's position.
            if (previous == null || player.level() != destination) {
                player.stopRiding();
                MinecraftPlayerAdapter.teleport(player, destination, spawn);
                // Checked by level identity so that registration below only happens with the
                // player inside the match level.
                if (player.level() != destination) {
                    throw new IllegalStateException("Observer teleport failed");
                }
            }
            // The second argument is true only while the match has no outcome, its history is not
            // sealed and the phase is not GAME_END.
            observers.register(
                    new ObserverEntry(
                            id,
                            active.session().matchId(),
                            mode,
                            UUID.randomUUID()
                    ),
                    active.session().outcome() == null
                            && !active.session().historySealed()
                            && active.session().phase() != MatchPhase.GAME_END
            );
            transitions.observerActivated(player);
            endedViews.remove(id);
            if (active.session().host() instanceof MinecraftMatchHost host) {
                host.viewPublisher().forgetObserver(id);
            }
            evacuating.remove(id);
        } catch (RuntimeException failure) {
            observers.remove(id);
            forgetReference(id);
            evacuating.put(id, active.session().matchId());
            try {
                evacuate(player);
            } catch (RuntimeException recovery) {
                failure.addSuppressed(recovery);
            }
            throw failure;
        } finally {
            if (!evacuating.containsKey(id)) {
                presentation.finishVisibilityPreparation(id);
            }
            changed();
        }
        // Audited only after success; a failure has already been rethrown above.
        active.session().audit("observer_mode", id + ":" + mode);
    }

    /**
     * Admin observers get creative mode and stay visible; normal observers get adventure mode and
     * invisibility. Inventory is cleared on every call.
     */
    private void applyState(ServerPlayer player, ObserverMode mode) {
        player.setGlowingTag(false);
        player.setGameMode(mode == ObserverMode.ADMIN ? GameType.CREATIVE : GameType.ADVENTURE);
        player.setInvisible(mode == ObserverMode.NORMAL);
        InventoryPolicy.clear(player);
        PlayerSafetyPolicy.enforce(player);
    }

    /**
     * Removes the observer entry, marks its view ended and sends the player back to waiting; a
     * player with only a pending evacuation goes straight to evacuate(). Players in neither state
     * are ignored.
     */
    public void leave(ServerPlayer player) {
        ObserverPortalCollisionPolicy.clear(player);
        ObserverEntry entry = observers.find(player.getUUID()).orElse(null);
        if (entry == null && !evacuating.containsKey(player.getUUID())) {
            return;
        }
        if (entry != null) {
            // Marked evacuating before removal so a failure anywhere below still leaves the player
            // queued for tick() to retry.
            evacuating.put(player.getUUID(), entry.matchId());
            presentation.prepareVisibility(player.getUUID());
            observers.remove(player.getUUID());
            try {
                clearPresentation(player, entry.matchId());
            } finally {
                changed();
            }
        }
        // changed() runs around each step so moderation, voice and tab state follow the removal
        // even if evacuate() throws.
        changed();
        try {
            evacuate(player);
        } finally {
            changed();
        }
    }

    /**
     * Only clears the host's cached observer view; unlike clearPresentation it queues no
     * ended-view message.
     */
    private void forgetReference(UUID id) {
        if (session() != null && session().host() instanceof MinecraftMatchHost host) {
            host.viewPublisher().observerViews().forget(id);
        }
    }

    /**
     * Clears the host's observer state and records an ended-view mark for the given match, which
     * synchronize() turns into a SessionEndedPayload.
     */
    private void clearPresentation(ServerPlayer player, MatchId match) {
        if (session() != null && session().host() instanceof MinecraftMatchHost host) {
            host.viewPublisher().forgetObserver(player.getUUID());
        }
        endedViews.put(player.getUUID(), match);
    }

    /**
     * The evacuating mark and visibility preparation are cleared only after prepareWaitingPlayer
     * returns, so a throw there leaves the player queued for retry.
     */
    private void evacuate(ServerPlayer player) {
        transitions.prepareWaitingPlayer(player);
        evacuating.remove(player.getUUID());
        presentation.finishVisibilityPreparation(player.getUUID());
    }

    /**
     * Drops every trace of the player without moving them; a pending ended view is discarded
     * rather than sent.
     */
    public void disconnected(ServerPlayer player) {
        ObserverPortalCollisionPolicy.clear(player);
        observers.remove(player.getUUID());
        forgetReference(player.getUUID());
        changed();
        evacuating.remove(player.getUUID());
        endedViews.remove(player.getUUID());
        presentation.finishVisibilityPreparation(player.getUUID());
        changed();
    }

    /**
     * Two passes: every observer of the match is unregistered and queued, then every queued player
     * for that match is evacuated. Failures are collected, later ones suppressed into the first,
     * and rethrown after both passes; with no failure but a player still queued, it throws as
     * well.
     */
    public void evacuateMatch(MatchId match) {
        RuntimeException failure = null;
        for (ObserverEntry entry : observers.entries()) {
            if (!entry.matchId().equals(match)) {
                continue;
            }
            observers.remove(entry.playerId());
            forgetReference(entry.playerId());
            evacuating.put(entry.playerId(), match);
            presentation.prepareVisibility(entry.playerId());
            ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId());
            if (player != null) {
                try {
                    clearPresentation(player, match);
                } catch (RuntimeException exception) {
                    failure = appendFailure(failure, exception);
                }
            }
        }
        changed();
        // Iterates a copy because evacuate() and the offline branch remove entries; the pass also
        // covers players queued for this match by earlier calls.
        for (Map.Entry<UUID, MatchId> entry : List.copyOf(evacuating.entrySet())) {
            if (!entry.getValue().equals(match)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Offline players cannot be moved, so they leave the queue and their visibility
            // preparation is closed.
            if (player == null) {
                evacuating.remove(entry.getKey());
                presentation.finishVisibilityPreparation(entry.getKey());
                continue;
            }
            try {
                evacuate(player);
            } catch (RuntimeException exception) {
                Veiled.LOGGER.warn(
                        "Observer evacuation failed for match {}, player {}, dimension {}",
                        match,
                        player.getUUID(),
                        player.level().dimension().identifier(),
                        exception
                );
                failure = appendFailure(failure, exception);
            }
        }
        changed();
        if (failure != null) {
            throw failure;
        }
        if (evacuating.containsValue(match)) {
            throw new IllegalStateException("Observer evacuation remains pending");
        }
    }

    /**
     * Offline players are reported with an empty dimension string and online set to false.
     */
    public List<EvacuationStatus> pendingEvacuations() {
        return evacuating.entrySet().stream()
                .map(entry -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                    return new EvacuationStatus(
                            entry.getKey(),
                            entry.getValue(),
                            player == null ? "" : player.level().dimension().identifier().toString(),
                            player != null
                    );
                })
                .toList();
    }

    /**
     * Online players registered in the given mode for the current unfinished match who stand in
     * its level; empty when there is no session or it is finished.
     */
    public List<ServerPlayer> players(ObserverMode mode) {
        GameSession session = session();
        if (session == null || session.finished()) {
            return List.of();
        }
        return observers.entries().stream()
                .filter(entry -> entry.mode() == mode && entry.matchId().equals(session.matchId()))
                .map(entry -> server.getPlayerList().getPlayer(entry.playerId()))
                .filter(Objects::nonNull)
                .filter(player -> isActiveMatchLevel(player.level()))
                .toList();
    }

    /**
     * One maintenance pass: validates each registered observer, retries queued evacuations,
     * retries a pending synchronization, then republishes tabs and observer snapshots.
     */
    public void tick() {
        ObserverAdmissionAccess.ActiveMatch active = admission.activeMatch();
        for (ObserverEntry entry : observers.entries()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId());
            // Offline observers are only unregistered here; nothing in this branch evacuates them.
            if (player == null) {
                observers.remove(entry.playerId());
                changed();
                continue;
            }
            // An observer whose match ended or changed, or who left the match level, goes through
            // leave(); a failure stays queued and is retried next tick.
            if (active == null
                    || active.session().finished()
                    || !active.session().matchId().equals(entry.matchId())
                    || player.level() != active.level()) {
                try {
                    leave(player);
                } catch (RuntimeException failure) {
                    Veiled.LOGGER.debug("Observer evacuation will retry", failure);
                }
                continue;
            }
            // An admin observer who lost permission is demoted by observe() in NORMAL mode; if
            // that fails, observe() has already removed the entry and queued evacuation.
            if (entry.administrative()
                    && !VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                try {
                    observe(player, ObserverMode.NORMAL);
                } catch (RuntimeException failure) {
                    Veiled.LOGGER.warn(
                            "Observer demotion failed; privileges revoked and evacuation queued",
                            failure
                    );
                }
                continue;
            }
            // Reapplied every tick, so game mode, invisibility and glow changed by anything else
            // are put back.
            GameType expected = entry.administrative() ? GameType.CREATIVE : GameType.ADVENTURE;
            if (player.gameMode.getGameModeForPlayer() != expected) {
                player.setGameMode(expected);
            }
            player.setInvisible(!entry.administrative());
            player.setGlowingTag(false);
            CompiledMovementPlan plan = ServerRuntime.get(server).boundaries().collisionPlan(player);
            // A pose the movement plan rejects sends the observer back to spawn with motion
            // zeroed; nothing happens when the match has no spawn.
            if (active.spawn() != null
                    && !ServerBoundaryCollision.acceptsPose(plan, player)) {
                player.setDeltaMovement(Vec3.ZERO);
                MinecraftPlayerAdapter.teleport(player, active.level(), active.spawn());
            }
        }
        // Copies the keys because evacuate() removes entries during the loop.
        for (UUID id : List.copyOf(evacuating.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                evacuating.remove(id);
                presentation.finishVisibilityPreparation(id);
                continue;
            }
            try {
                evacuate(player);
                changed();
            } catch (RuntimeException failure) {
                Veiled.LOGGER.debug("Observer evacuation pending", failure);
            }
        }
        if (synchronizationPending) {
            synchronize();
        }
        try {
            presentation.publishTabs(false);
            if (session() != null && session().host() instanceof MinecraftMatchHost host) {
                ArrayList<ServerPlayer> players = new ArrayList<>(
                        players(ObserverMode.NORMAL));
                players.addAll(players(ObserverMode.ADMIN));
                host.viewPublisher().publishObservers(players);
            }
        } catch (RuntimeException failure) {
            // A publication failure reuses the synchronization flag, so the next tick runs
            // synchronize() before publishing again.
            synchronizationPending = true;
            Veiled.LOGGER.debug("Observer snapshot publication will retry", failure);
        }
    }

    public boolean pendingEvacuation(UUID id) {
        return evacuating.containsKey(id);
    }

    /**
     * Resends tabs, tracking and host views to one player; ignored unless they observe and stand
     * in the active match level, which also guarantees session() is non-null.
     */
    public void resynchronize(ServerPlayer player) {
        if (!observers.observing(player.getUUID()) || !isActiveMatchLevel(player.level())) {
            return;
        }
        presentation.sendTabs(player);
        ObserverTrackingRefresher.refreshViewer(player);
        if (session().host() instanceof MinecraftMatchHost host) {
            host.viewPublisher().refreshObserver(player.getUUID());
            host.viewPublisher().publishObservers(List.of(player));
        }
    }

    /**
     * The flag is set before synchronize(), so a synchronization that fails leaves it set for
     * tick() to retry.
     */
    private void changed() {
        publishModeration.run();
        refreshObserverVoice.run();
        synchronizationPending = true;
        synchronize();
    }

    /**
     * Ended-view marks are removed even for offline players, so each is delivered at most once. An
     * exception stops the pass and keeps the flag set; marks already handled are not resent.
     */
    private void synchronize() {
        try {
            for (Map.Entry<UUID, MatchId> entry : List.copyOf(endedViews.entrySet())) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    ServerPlayNetworking.send(player, new SessionEndedPayload(entry.getValue().value()));
                }
                endedViews.remove(entry.getKey());
            }
            presentation.publishTabs(true);
            if (admission.activeMatch() != null) {
                // Copies the level's player list before refreshing each viewer's tracking.
                for (ServerPlayer viewer : List.copyOf(admission.activeMatch().level().players())) {
                    ObserverTrackingRefresher.refreshViewer(viewer);
                }
            }
            synchronizationPending = false;
        } catch (RuntimeException failure) {
            Veiled.LOGGER.warn("Observer presentation synchronization will retry", failure);
        }
    }

    /**
     * Keeps the first failure as the one thrown; for example failures A then B give A with B
     * suppressed.
     */
    private static RuntimeException appendFailure(RuntimeException current, RuntimeException next) {
        if (current == null) {
            return next;
        }
        current.addSuppressed(next);
        return current;
    }
}
