/*
 * Keeps, for each player, a boundary plan derived from their spatial context and sends it to the
 * client once that context has been published. refresh asks the Projector for a projection and
 * attaches its context through PlayerSpatialContexts; install then stores a Binding with a
 * compiled plan and a boundary revision, and queues a send when the snapshot changed. flush drains
 * that queue. collisionPlan and roomCollision hand the compiled plan to collision checks only
 * while the binding still matches the player's current context sequence. refresh, flush and
 * requestResync require the server thread.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PublishedRoomCollision;
import net.dornerex.veiled.network.payload.spatial.BoundaryPayload;
import net.dornerex.veiled.network.payload.spatial.BoundaryResyncPayload;
import net.dornerex.veiled.position.PositionState;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.spatial.BoundaryUpdate;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SpatialBoundaryService {
    /**
     * Minimum number of ticks between honoured resync requests from one player.
     */
    private static final int RESYNC_INTERVAL_TICKS = 20;

    public record Projection(
            SpatialContextView context,
            ServerLevel level,
            PlayerMovementPlan plan,
            PublishedRoomCollision room
    ) {
        /**
         * Convenience constructor for projections without a room collision.
         */
        public Projection(
                SpatialContextView context,
                ServerLevel level,
                PlayerMovementPlan plan
        ) {
            this(context, level, plan, null);
        }
    }

    /**
     * The prospectivePosition argument is empty when the projection is for the player's current
     * state and present when prospective asks about a hypothetical position.
     */
    public interface Projector {
        Projection project(
                ServerPlayer player,
                Optional<PositionState> prospectivePosition
        );

        void acceptedMovement(ServerPlayer player);

        List<ServerPlayer> governed();
    }

    /**
     * connection is stored only for identity comparison with the player's current connection,
     * which detects a new network connection. planRevision is a value from the service-wide
     * counter.
     */
    private record Binding(
            Object connection,
            ServerLevel level,
            BoundaryUpdate update,
            PlayerMovementPlan plan,
            CompiledMovementPlan compiled,
            long planRevision,
            PublishedRoomCollision room
    ) {
    }

    private final MinecraftServer server;
    private final PlayerSpatialContexts contexts;
    private final Projector projector;
    private final BoundaryCompiler compiler = new BoundaryCompiler();
    private final Map<ServerPlayer, Binding> bindings = new IdentityHashMap<>();
    private final Set<ServerPlayer> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<ServerPlayer, Integer> resyncAfter = new IdentityHashMap<>();
    /**
     * Shared across all players, so every compile in install gets a unique, increasing revision.
     */
    private long planRevisions;

    public SpatialBoundaryService(
            MinecraftServer server,
            PlayerSpatialContexts contexts,
            Projector projector
    ) {
        this.server = server;
        this.contexts = contexts;
        this.projector = projector;
    }

    public void refresh(ServerPlayer player) {
        requireServerThread();
        Projection projection = projector.project(player, Optional.empty());
        if (projection == null) {
            // Keep an existing attachment in the same dimension without movement restrictions.
            SpatialContextView context = contexts.current(player).context().orElse(null);
            if (
                    context != null
                            && context.dimension().equals(player.level().dimension().identifier().toString())
            ) {
                projection = new Projection(
                        context,
                        player.level(),
                        PlayerMovementPlan.UNRESTRICTED
                );
            }
        }
        // A projection for a level other than the player's is released instead of attached.
        if (
                projection == null
                        || player.level() != projection.level()
        ) {
            release(player);
            return;
        }
        // attach leaves the sequence unchanged for an equal view, which lets install keep the same
        // boundary revision.
        install(
                player,
                contexts.attach(player, projection.context()),
                projection
        );
    }

    public void refreshAll() {
        List<ServerPlayer> governed = projector.governed();
        Set<ServerPlayer> current = Collections.newSetFromMap(new IdentityHashMap<>());
        current.addAll(governed);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (contexts.hasAttachment(player)) {
                current.add(player);
            }
        }
        current.forEach(this::refresh);
        for (ServerPlayer player : List.copyOf(bindings.keySet())) {
            if (!current.contains(player)) {
                release(player);
            }
        }
    }

    private void install(
            ServerPlayer player,
            SpatialContextUpdate attached,
            Projection projection
    ) {
        PlayerMovementPlan plan = projection.plan();
        SpatialContextView view = attached.context().orElseThrow();
        Binding previous = bindings.get(player);
        BoundaryUpdate old = previous == null ? null : previous.update();
        // The attachment counts as the same only for the same connection, context id and context
        // sequence as the last stored update.
        boolean sameAttachment = old != null
                && previous.connection() == player.connection
                && old.contextId().equals(view.id())
                && old.contextSequence() == attached.contextSequence();
        boolean changed = !sameAttachment || !old.snapshot().equals(plan.snapshot());
        // The revision restarts at 1 for a new attachment and increments only when the snapshot
        // changed. For example, revision 3 with a new snapshot becomes 4, while a new context
        // sequence gives 1. incrementExact throws on overflow.
        long revision = !sameAttachment
                ? 1L
                : changed
                ? Math.incrementExact(old.boundaryRevision())
                : old.boundaryRevision();
        BoundaryUpdate update = changed
                ? new BoundaryUpdate(
                        view.id(),
                        attached.contextSequence(),
                        revision,
                        plan.snapshot()
                )
                : old;
        // Separate from changed: this decides recompilation and a new planRevision, and it also
        // reacts to the level, full plan equality and the room. A room-only change recompiles
        // without resending anything.
        boolean planChanged = !sameAttachment
                || previous.level() != player.level()
                || !previous.plan().equals(plan)
                || !Objects.equals(previous.room(), projection.room());
        if (!planChanged && !changed) {
            return;
        }
        CompiledMovementPlan compiled = planChanged
                ? compiler.compile(plan.snapshot().volumes())
                : previous.compiled();
        long nextRevision = planChanged
                ? ++planRevisions
                : previous.planRevision();
        bindings.put(
                player,
                new Binding(
                        player.connection,
                        player.level(),
                        update,
                        plan,
                        compiled,
                        nextRevision,
                        projection.room()
                )
        );
        // Only snapshot changes are queued for the client.
        if (changed) {
            pending.add(player);
        }
    }

    /**
     * resyncAfter is kept here; only disconnect removes it.
     */
    private void release(ServerPlayer player) {
        bindings.remove(player);
        pending.remove(player);
    }

    /**
     * Stale or missing bindings are dropped from the queue. Entries whose context is not yet
     * published stay pending, and failed sends also stay pending for the next flush.
     */
    public void flush() {
        requireServerThread();
        for (ServerPlayer player : List.copyOf(pending)) {
            Binding binding = bindings.get(player);
            if (binding == null || !owns(player, binding)) {
                release(player);
                continue;
            }
            BoundaryUpdate update = binding.update();
            if (!contexts.canPublishDependents(
                    player,
                    update.contextId(),
                    update.contextSequence()
            )) {
                continue;
            }
            try {
                ServerPlayNetworking.send(
                        player,
                        new BoundaryPayload(update)
                );
                pending.remove(player);
            } catch (RuntimeException failure) {
                Veiled.LOGGER.debug("Boundary delivery failed and remains pending", failure);
            }
        }
    }

    /**
     * Returns null when the binding is stale, the player changed level, or the context sequence
     * has moved past the one the binding was built for.
     */
    public CompiledMovementPlan collisionPlan(ServerPlayer player) {
        Binding binding = bindings.get(player);
        if (binding == null || !owns(player, binding) || player.level() != binding.level()) {
            return null;
        }
        BoundaryUpdate update = binding.update();
        return contexts.matches(
                player,
                update.contextId(),
                update.contextSequence()
        ) ? binding.compiled() : null;
    }

    /**
     * Reuses collisionPlan's checks, so the room is withheld whenever the plan is.
     */
    public PublishedRoomCollision roomCollision(ServerPlayer player) {
        return collisionPlan(player) == null ? null : bindings.get(player).room();
    }

    /**
     * Returns 0 when unbound; bound revisions start at 1 because the counter is pre-incremented.
     */
    public long planRevision(ServerPlayer player) {
        Binding binding = bindings.get(player);
        return binding == null ? 0L : binding.planRevision();
    }

    public Optional<BoundaryUpdate> installed(ServerPlayer player) {
        return Optional.ofNullable(bindings.get(player)).map(Binding::update);
    }

    /**
     * Compiles a fresh plan on every call without storing it, and ignores any room collision.
     */
    public Optional<CompiledMovementPlan> prospective(
            ServerPlayer player,
            PositionState state
    ) {
        Projection projection = projector.project(player, Optional.of(state));
        return projection == null
                ? Optional.empty()
                : Optional.of(compiler.compile(projection.plan().snapshot().volumes()));
    }

    /**
     * Only bound players are refreshed, so movement alone never creates an attachment.
     */
    public void acceptedMovement(ServerPlayer player) {
        projector.acceptedMovement(player);
        if (bindings.containsKey(player)) {
            refresh(player);
        }
    }

    /**
     * The rate-limit window is used up even when the request's context does not match. For
     * example, a request honoured at tick 100 blocks further requests until tick 120.
     */
    public void requestResync(
            ServerPlayer player,
            BoundaryResyncPayload request
    ) {
        requireServerThread();
        int tick = server.getTickCount();
        Binding binding = bindings.get(player);
        if (
                binding == null
                        || !owns(player, binding)
                        || tick < resyncAfter.getOrDefault(player, 0)
        ) {
            return;
        }
        resyncAfter.put(player, tick + RESYNC_INTERVAL_TICKS);
        if (!contexts.matches(
                player,
                new SpatialContextId(request.contextId()),
                request.contextSequence()
        )) {
            return;
        }
        SpatialContextView view = contexts.current(player).context().orElseThrow();
        if (
                !player.level().dimension().identifier().toString()
                        .equals(view.dimension())
        ) {
            return;
        }
        // refresh queues nothing when the snapshot is unchanged, so the player is queued
        // explicitly to resend the current update.
        refresh(player);
        if (bindings.containsKey(player)) {
            pending.add(player);
        }
    }

    public void disconnect(ServerPlayer player) {
        release(player);
        resyncAfter.remove(player);
    }

    private boolean owns(
            ServerPlayer player,
            Binding binding
    ) {
        // Stale when the player has a new connection or the player list now holds another object
        // for the UUID.
        return binding.connection() == player.connection
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private void requireServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Boundary installation requires the server thread");
        }
    }
}
