/*
 * Tracks, for each server player, the spatial context view they are attached to and an optional
 * guidance target, and sends both to the client as network payloads. attach and clear replace the
 * view and increment a per-player sequence, which also drops any guidance; guidance and
 * clearGuidance change the target under a separate revision counter. publish runs on the server
 * thread, sends whatever is dirty, and clears a dirty flag only if nothing changed while it was
 * sending. Other services use canPublishDependents and matches to tie their own payloads to the
 * current sequence. replacePlayer moves entries to a new player object and disconnect removes
 * them.
 */
package net.dornerex.veiled.server.spatial;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.model.position.PositionTarget;
import net.dornerex.veiled.network.payload.spatial.GuidancePayload;
import net.dornerex.veiled.network.payload.spatial.SpatialContextPayload;
import net.dornerex.veiled.spatial.GuidanceTarget;
import net.dornerex.veiled.spatial.GuidanceUpdate;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerSpatialContexts {
    /**
     * Mutable per-player state. sequence counts context replacements, and guidanceRevision counts
     * guidance changes within one context and is reset to 0 on every replacement. The two dirty
     * flags mark what publish still has to send.
     */
    private static final class Connection {
        long sequence;
        long guidanceRevision;
        SpatialContextView view;
        GuidanceTarget target;
        boolean contextDirty;
        boolean guidanceDirty;
    }

    /**
     * Keyed by object identity, so a new ServerPlayer object with the same UUID is a separate key
     * until replacePlayer moves the entry over.
     */
    private final Map<ServerPlayer, Connection> connections = new IdentityHashMap<>();

    /**
     * A player with no entry reports sequence 0 and no context. A cleared entry reports its real
     * sequence with an empty context, so after a clear the sequence is above 0 and differs from
     * "never attached".
     */
    public SpatialContextUpdate current(ServerPlayer player) {
        Connection state = connections.get(player);
        return state == null
                ? new SpatialContextUpdate(0L, Optional.empty())
                : new SpatialContextUpdate(state.sequence, Optional.ofNullable(state.view));
    }

    public SpatialContextUpdate attach(
            ServerPlayer player,
            SpatialContextView view
    ) {
        Connection state = connections.computeIfAbsent(player, ignored -> new Connection());
        // Attaching an equal view keeps the sequence, target and dirty flags, so repeated
        // refreshes neither resend the context nor drop guidance. For example, calling attach(v)
        // twice on a fresh entry gives sequence 1 both times.
        if (!Objects.equals(state.view, view)) {
            updateContext(state, view);
        }
        return current(player);
    }

    public void clear(ServerPlayer player) {
        // Creates an entry if none exists, so even a player who was never attached gets a dirty
        // empty context at sequence 1 to publish.
        Connection state = connections.computeIfAbsent(player, ignored -> new Connection());
        updateContext(state, null);
    }

    private static void updateContext(
            Connection state,
            SpatialContextView view
    ) {
        // Incrementing the sequence invalidates everything tied to the old context. Guidance is
        // dropped with its revision reset, and guidanceDirty is cleared because the new context
        // payload supersedes any pending guidance.
        state.sequence++;
        state.view = view;
        state.target = null;
        state.guidanceRevision = 0L;
        state.contextDirty = true;
        state.guidanceDirty = false;
    }

    public GuidanceTarget guidance(
            ServerPlayer player,
            String targetId,
            PositionTarget destination
    ) {
        Connection state = connections.get(player);
        if (state == null || state.view == null) {
            throw new IllegalStateException("Guidance requires an active attachment");
        }
        // Clearing when no target is set is a no-op and marks nothing dirty.
        if (destination == null && state.target == null) {
            return null;
        }
        // The same targetId and destination return the existing target without spending a
        // revision.
        if (
                state.target != null
                        && state.target.targetId().equals(targetId)
                        && state.target.destination().equals(destination)
        ) {
            return state.target;
        }
        // A clear also takes a revision, so the client can order it after the target it removes.
        // For example, a target at revision 1 followed by a clear gives revision 2 with an empty
        // target.
        long revision = ++state.guidanceRevision;
        state.target = destination == null
                ? null
                : new GuidanceTarget(
                        state.view.id(),
                        targetId,
                        revision,
                        destination
                );
        state.guidanceDirty = true;
        return state.target;
    }

    public void clearGuidance(
            ServerPlayer player,
            GuidanceTarget target
    ) {
        Connection state = connections.get(player);
        // The identity comparison clears only while the caller's target is still the current one,
        // so an outdated handle cannot remove a newer target.
        if (target != null && state != null && state.target == target) {
            guidance(player, target.targetId(), null);
        }
    }

    public void publish(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Spatial publication requires server thread");
        }
        // Iterates over a copy of the keys so that entries added or removed during a send do not
        // disturb the loop.
        for (ServerPlayer player : List.copyOf(connections.keySet())) {
            Connection state = connections.get(player);
            if (state == null || !owns(player, state)) {
                continue;
            }
            // The sequence is captured before sending. It detects a replacement during the send
            // and is stamped into the guidance update.
            long sequence = state.sequence;
            try {
            if (state.contextDirty) {
                ServerPlayNetworking.send(
                        player,
                        new SpatialContextPayload(current(player))
                );
                // The context may have been replaced while sending; keep it dirty in that case.
                if (!owns(player, state) || state.sequence != sequence) {
                    continue;
                }
                state.contextDirty = false;
            }
            // Guidance goes out only after the context for the same sequence has been sent in this
            // or an earlier publish; otherwise it waits for a later call.
            if (state.guidanceDirty && !state.contextDirty) {
                long revision = state.guidanceRevision;
                GuidanceUpdate update = new GuidanceUpdate(
                        state.view.id(),
                        sequence,
                        revision,
                        Optional.ofNullable(state.target)
                );
                ServerPlayNetworking.send(
                        player,
                        new GuidancePayload(update)
                );
                // The flag is cleared only if neither the context nor the guidance revision moved
                // during the send; otherwise the newer state goes out on the next publish.
                if (
                        owns(player, state)
                                && state.sequence == sequence
                                && state.guidanceRevision == revision
                ) {
                    state.guidanceDirty = false;
                }
            }
            } catch (RuntimeException failure) {
                // A failed send leaves its dirty flag set, so the next publish retries it.
                Veiled.LOGGER.debug(
                        "Spatial context or guidance delivery failed",
                        failure
                );
            }
        }
    }

    /**
     * True only when the context with exactly this id and sequence has already been sent and the
     * entry is still owned. Dependent payloads such as boundaries wait until then.
     */
    public boolean canPublishDependents(
            ServerPlayer player,
            SpatialContextId id,
            long sequence
    ) {
        Connection state = connections.get(player);
        return state != null
                && !state.contextDirty
                && state.sequence == sequence
                && state.view != null
                && state.view.id().equals(id)
                && owns(player, state);
    }

    private boolean owns(
            ServerPlayer player,
            Connection state
    ) {
        // Requires the entry to still be the map's entry and the player list to return this exact
        // object for the UUID, so an outdated ServerPlayer object for the same UUID fails.
        return connections.get(player) == state
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    public boolean hasConnection(ServerPlayer player) {
        return connections.containsKey(player);
    }

    public boolean hasAttachment(ServerPlayer player) {
        Connection state = connections.get(player);
        return state != null && state.view != null;
    }

    /**
     * Moves the state to a new ServerPlayer object that shares the UUID and network connection,
     * then clears it. The clear increments the sequence, creating an entry if there was none, so
     * the client receives an empty context and the attachment must be made again.
     */
    public void replacePlayer(ServerPlayer previous, ServerPlayer replacement) {
        MinecraftServer server =
                replacement.level().getServer();
        if (!server.isSameThread()) {
            throw new IllegalStateException("Player replacement requires server thread");
        }
        if (previous == replacement) {
            return;
        }
        if (
                previous.level().getServer() != server
                        || !previous.getUUID().equals(replacement.getUUID())
                        || previous.connection != replacement.connection
        ) {
            throw new IllegalArgumentException("Different player connection");
        }
        if (hasConnection(replacement)) {
            throw new IllegalStateException("Replacement was attached before transfer");
        }
        Connection state = connections.remove(previous);
        if (state != null) {
            connections.put(replacement, state);
        }
        clear(replacement);
    }

    /**
     * Unlike canPublishDependents, this ignores the dirty flag and ownership and compares only the
     * sequence and the view id.
     */
    public boolean matches(
            ServerPlayer player,
            SpatialContextId id,
            long sequence
    ) {
        SpatialContextUpdate current = current(player);
        return current.contextSequence() == sequence
                && current.context().map(view -> view.id().equals(id)).orElse(false);
    }

    /**
     * After removal, current reports sequence 0 and no context.
     */
    public void disconnect(ServerPlayer player) {
        connections.remove(player);
    }
}
