/*
 * Keeps the voice routing state for one server level, which decides which players can hear which,
 * and rebuilds it on the server thread as players move, portals change, chunks load and blocks
 * change. Each tick locates participants and observers in the acoustic grid, asks a field cache
 * for distance fields keyed by position, mode, profile and portal revision, and publishes an
 * AcousticVoiceSnapshot to a routing sink. Static hooks look up the runtime registered for a level
 * and forward chunk, block and geometry events, which mark routing dirty so the next tick
 * recomputes. Once terminal is called, ticks go through a terminal plan instead. After release or
 * retireRouting, ticks, terminal and the block and geometry hooks return early.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.model.MatchEndAudioSettings;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.NightMovementBoundary;
import net.dornerex.veiled.infrastructure.acoustic.geometry.RuntimeAcousticGeometry;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldKey;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticPathTrace;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticPathfinder;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticTraversal;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticDistanceField;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticTraversal;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.server.spatial.VoiceAudience;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class AcousticRuntime {
    /**
     * Registry used by the static hooks. Both the key and the value are weak, so neither a level
     * nor its runtime is kept alive by this map. A later constructor call for the same level
     * replaces the earlier entry.
     */
    private static final Map<ServerLevel, WeakReference<AcousticRuntime>> runtimes = new WeakHashMap<>();

    private final ServerLevel level;
    private final AcousticTopology topology;
    /**
     * Starts as the base topology and is replaced by rebuildRuntimeGeometry with a copy that
     * reflects block changes. The base topology field itself is never reassigned.
     */
    private AcousticTopology runtimeTopology;
    private PortalStateTracker portals;
    private AcousticPlayerLocator locator, observerLocator;
    private AcousticPathfinder pathfinder;
    private IndexedAcousticTraversal indexedTraversal, observerTraversal;
    /**
     * Portal revision the indexed traversals were built for. It is set to -1 to mark them stale,
     * so that update rebuilds them and terminal updates invalidate the cache.
     */
    private long traversalRevision = -1L;
    /**
     * Current maps are compared with the next maps after each location pass. A tick whose
     * locations are unchanged can then reuse the published snapshot.
     */
    private final Map<UUID, AcousticLocation> locations = new HashMap<>(), nextLocations = new HashMap<>(), observerLocations = new HashMap<>(), nextObserverLocations = new HashMap<>();
    /**
     * Set by event hooks, audience changes, mode switches and the field cache callback. It is
     * cleared only after update publishes a fully rebuilt snapshot.
     */
    private boolean routingDirty = true;
    private final SpatialContextId contextId;
    private final VoiceContributionSink routingSink;
    private final boolean ownsRoutingSink;
    /**
     * Membership epochs from the last audience. They are sent with every snapshot, and when they
     * change, routing is forced to rebuild.
     */
    private Map<UUID, Long> sampledMembershipEpochs = Map.of();
    private final AcousticFieldCache fieldCache;
    /**
     * Once true, these are never reset. Only retireRouting sets routingRetired, and only release
     * sets released.
     */
    private boolean released, routingRetired;

    public SpatialContextId contextId() {
        return contextId;
    }

    public boolean registeredPortal(BlockPos pos) {
        return topology.portalAt(pos) != null;
    }

    private final Set<BlockPos> geometryChanges = new HashSet<>();
    private final AcousticChunkMembership<LevelChunk> chunkMembership;
    /**
     * Chunk keys currently loaded inside the grid's chunk range. Observer traversals are limited
     * to these, while participant traversals are not.
     */
    private Set<Long> loadedChunks;
    private AcousticMode mode = AcousticMode.DAY;
    private final String metricOwner = UUID.randomUUID().toString();

    public String cacheDiagnostics() {
        return fieldCache.diagnostics() + ", chunkProbes=" + chunkMembership.probes()
                + ", chunkSnapshots=" + chunkMembership.publications();
    }

    /**
     * Volatile so that a reader calling voiceSnapshot() sees the latest reference. The snapshot is
     * only replaced wholesale, never mutated here.
     */
    private volatile AcousticVoiceSnapshot voiceSnapshot = AcousticVoiceSnapshot.empty();

    /**
     * System.nanoTime() at the moment routing first became incomplete. Zero means no pending
     * period is open.
     */
    private long audioPendingSince;
    private Set<UUID> ordinaryObservers = Set.of(), adminObservers = Set.of();
    /**
     * Mode that was active the last time a non-terminal snapshot had audible entries. It is handed
     * to the terminal plan when that plan is created.
     */
    private AcousticMode lastAudibleMode;
    private TerminalAcousticPlan terminalPlan;
    private double terminalProgress;

    /**
     * Switches the runtime into terminal mode. Settings are read only on the first call; later
     * calls only move the progress. Progress is clamped to [0, 1] and never decreases: calls with
     * 0.6, then 0.4, then 1.5 leave it at 0.6, 0.6, then 1.0.
     */
    public void terminal(double progress, MatchEndAudioSettings settings) {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Terminal voice requires server thread");
        if (released || routingRetired)
            return;
        if (terminalPlan == null)
            terminalPlan = new TerminalAcousticPlan(lastAudibleMode, settings.clearCost(), settings.outerCost(), settings.farLowPassAlpha());
        terminalProgress = Math.max(terminalProgress, Math.clamp(progress, 0D, 1D));
    }

    /**
     * Every snapshot change goes through here, so the routing sink always receives the current
     * membership epochs with it.
     */
    private void publishVoice() {
        if (terminalPlan == null && !voiceSnapshot.audible().isEmpty())
            lastAudibleMode = mode;
        routingSink.replace(voiceSnapshot, sampledMembershipEpochs);
    }

    public AcousticRuntime(ServerLevel level, AcousticTopology topology) {
        // Uses synchronous indexed search, and Runnable::run makes any worker task run inline on
        // the calling thread.
        this(level, topology, AcousticSearchMode.SYNCHRONOUS_INDEXED, Runnable::run);
    }

    public AcousticRuntime(ServerLevel level, AcousticTopology topology, AcousticSearchMode searchMode, Executor worker) {
        this(level, topology, searchMode, worker, SpatialContextId.create());
    }

    private AcousticRuntime(ServerLevel level, AcousticTopology topology, AcousticSearchMode searchMode,
            Executor worker, SpatialContextId contextId) {
        // Opens a new routing context on the server's registry and takes its sink. The resulting
        // runtime owns that sink and closes it in retireRouting.
        this(level, topology, searchMode, worker, contextId,
                VoiceRoutingRegistry.forServer(level.getServer()).open(contextId).sink());
    }

    public AcousticRuntime(ServerLevel level, AcousticTopology topology, AcousticSearchMode searchMode,
            Executor worker, SpatialContextId contextId, VoiceContributionSink routingSink) {
        this(level, topology, searchMode, worker, contextId, routingSink, true);
    }

    /**
     * Builds a runtime whose routing sink stays owned by the caller, so retireRouting leaves it
     * open. It records membership probe counts and then requires portal state to initialize. If
     * that throws, the half-built runtime is released before the failure is rethrown, which also
     * removes its registry entry.
     */
    public static AcousticRuntime forLobby(ServerLevel level, AcousticTopology topology, AcousticSearchMode searchMode,
            Executor worker, SpatialContextId contextId, VoiceContributionSink routingSink) {
        try (var measurement = PerformanceTimer.start(PerformanceStage.LOBBY_ACOUSTIC_BOOTSTRAP)) {
            var runtime = new AcousticRuntime(level, topology, searchMode, worker, contextId, routingSink, false);
            PerformanceRegistry.shared.add(PerformanceCounter.LOBBY_ACOUSTIC_MEMBERSHIP_PROBES, runtime.chunkMembership.probes());
            try {
                runtime.portals.initializeRequired();
                return runtime;
            } catch (RuntimeException failure) {
                ResourceCleanup.closeAfterFailure(runtime::release, failure);
                throw failure;
            }
        }
    }

    private AcousticRuntime(ServerLevel level, AcousticTopology topology, AcousticSearchMode searchMode,
            Executor worker, SpatialContextId contextId, VoiceContributionSink routingSink,
            boolean ownsRoutingSink) {
        this.ownsRoutingSink = ownsRoutingSink;
        this.contextId = Objects.requireNonNull(contextId);
        this.routingSink = Objects.requireNonNull(routingSink);
        this.level = level;
        this.topology = topology;
        if (level != null)
            requireChunkThread(level);
        runtimeTopology = topology;
        // The cache calls back to mark routing dirty, so a field that finishes later forces the
        // next tick to rebuild the snapshot.
        fieldCache = new AcousticFieldCache(level, searchMode, worker, () -> routingDirty = true);
        var grid = topology.grid();
        // Converts the grid's block bounds to inclusive chunk bounds with an arithmetic shift,
        // which floors for negative values. For example, minX -20 and sizeX 40 give chunks -2
        // through (19 >> 4) = 1.
        chunkMembership = new AcousticChunkMembership<>(
                grid.minX() >> 4, grid.minZ() >> 4,
                (grid.minX() + grid.sizeX() - 1) >> 4,
                (grid.minZ() + grid.sizeZ() - 1) >> 4,
                (x, z) -> level.getChunkSource().getChunkNow(x, z),
                this::invalidateChunkRouting);
        if (level != null)
            chunkMembership.bootstrap();
        // Takes the initial loaded set before portals and resolvers are built, because both depend
        // on it.
        loadedChunks = chunkMembership.synchronizePending().loaded();
        portals = new PortalStateTracker(topology, chunkMembership);
        refreshResolvers();
        if (level != null)
            runtimes.put(level, new WeakReference<>(this));
    }

    enum ChunkTransition { LOAD, PROMOTION, REMOVAL }

    /**
     * Forwards chunk lifecycle events for the level's registered runtime. A removal marks the
     * chunk unavailable. A load or promotion only marks it as possibly available, with the
     * promotion flag passed through. Membership changes come back through invalidateChunkRouting.
     */
    static void chunkChanged(ServerLevel level, LevelChunk chunk, ChunkTransition transition) {
        var runtime = chunkOwner(level);
        if (runtime == null)
            return;
        var position = chunk.getPos();
        if (transition == ChunkTransition.REMOVAL)
            runtime.chunkMembership.unavailable(position.x(), position.z(), chunk);
        else
            runtime.chunkMembership.mayBeAvailable(position.x(), position.z(), chunk,
                    transition == ChunkTransition.PROMOTION);
    }

    /**
     * Checks the server thread before reading the registry. It returns null when no runtime is
     * registered or when the weak reference has been cleared.
     */
    private static AcousticRuntime chunkOwner(ServerLevel level) {
        requireChunkThread(level);
        var reference = runtimes.get(level);
        return reference == null ? null : reference.get();
    }

    private static void requireChunkThread(ServerLevel level) {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Acoustic chunk lifecycle requires the server thread");
    }

    /**
     * Called by chunk membership for a changed chunk. It drops every cached field, forces the
     * indexed traversals to be rebuilt, and publishes a snapshot that keeps participants but has
     * no routes. Voice stays silent until the next update recomputes.
     */
    private void invalidateChunkRouting(long chunk) {
        if (released || routingRetired)
            return;
        portals.markChunkDirty(chunk);
        fieldCache.invalidate(true, true);
        routingDirty = true;
        traversalRevision = -1L;
        markAudioIncomplete();
        voiceSnapshot = new AcousticVoiceSnapshot(voiceSnapshot.participants(), Map.of(), Set.of());
        publishVoice();
    }

    /**
     * Resolvers are rebuilt only when the loaded chunk set actually changed, because the observer
     * traversal captures that set.
     */
    private void synchronizeChunks() {
        var update = chunkMembership.synchronizePending();
        if (!update.changed())
            return;
        loadedChunks = update.loaded();
        refreshResolvers();
    }

    public static void blockChanging(ServerLevel level, BlockPos pos) {
        var reference = runtimes.get(level);
        var runtime = reference == null ? null : reference.get();
        if (runtime != null)
            runtime.blockChanging(pos);
    }

    /**
     * When no live runtime is found, this still removes the entry, which clears a key whose
     * runtime was already collected.
     */
    public static void release(ServerLevel level) {
        var runtime = chunkOwner(level);
        if (runtime != null)
            runtime.release();
        else
            runtimes.remove(level);
    }

    /**
     * Positions outside the grid (index below zero) are ignored. Each change is stored as an
     * immutable copy and applied lazily by rebuildRuntimeGeometry on the next tick, while routes
     * are cleared right away.
     */
    public static void geometryChanging(ServerLevel level, BlockPos pos) {
        var reference = runtimes.get(level);
        var runtime = reference == null ? null : reference.get();
        if (runtime != null && !runtime.released && !runtime.routingRetired
                && runtime.topology.grid().index(pos) >= 0) {
            runtime.geometryChanges.add(pos.immutable());
            runtime.routingDirty = true;
            runtime.fieldCache.invalidate(true, true);
            runtime.voiceSnapshot = new AcousticVoiceSnapshot(
                    runtime.voiceSnapshot.participants(), Map.of());
            runtime.publishVoice();
        }
    }

    /**
     * Rebuilds runtime geometry from the base topology, the previous runtime copy and the pending
     * positions, reading current block states. A new portal tracker is created for the new
     * topology, so resolvers and indexed traversals must be rebuilt afterwards.
     */
    private void rebuildRuntimeGeometry() {
        if (geometryChanges.isEmpty()) return;
        runtimeTopology = RuntimeAcousticGeometry.refresh(
                topology, runtimeTopology, geometryChanges, level::getBlockState);
        portals = new PortalStateTracker(runtimeTopology, chunkMembership);
        refreshResolvers();
        traversalRevision = -1L;
        geometryChanges.clear();
    }

    private void refreshResolvers() {
        // At night participants route over the base topology and ignore runtime geometry changes.
        // Observers always use the runtime topology, limited to loaded chunks. The participant
        // locator and the pathfinder share one traversal.
        var effective = mode == AcousticMode.NIGHT ? topology : runtimeTopology;
        var traversal = new AcousticTraversal(effective, portals);
        locator = new AcousticPlayerLocator(effective, traversal);
        observerLocator = new AcousticPlayerLocator(
                runtimeTopology, new AcousticTraversal(runtimeTopology, portals, loadedChunks),
                AcousticListeningProfile.OBSERVER);
        pathfinder = new AcousticPathfinder(traversal);
    }

    /**
     * Retires routing first, so an owned sink is closed before the cache and chunk membership are
     * torn down. The registry entry is removed only if it still points to this runtime, which
     * leaves a newer runtime for the same level in place.
     */
    public void release() {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Acoustic release requires the server thread");
        if (released)
            return;
        retireRouting();
        fieldCache.release();
        chunkMembership.close();
        loadedChunks = Set.of();
        released = true;
        var reference = runtimes.get(level);
        if (reference != null && reference.get() == this)
            runtimes.remove(level);
        voiceSnapshot = AcousticVoiceSnapshot.empty();
        PerformanceRegistry.shared.gauge(PerformanceGauge.ACOUSTIC_FIELD_CACHE_BYTES, metricOwner, 0L);
    }

    /**
     * Idempotent. A sink owned by the caller is left open.
     */
    public void retireRouting() {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Voice retirement requires the server thread");
        if (routingRetired)
            return;
        if (ownsRoutingSink)
            routingSink.close();
        routingRetired = true;
    }

    public void tick(Collection<ServerPlayer> players, AcousticMode nextMode) {
        tick(players, List.of(), List.of(), nextMode);
    }

    public void tick(Collection<ServerPlayer> players, Collection<ServerPlayer> observers,
            Collection<ServerPlayer> administrators, AcousticMode nextMode) {
        // Drops players that are not in this level before the registry builds the audience.
        tick(VoiceRoutingRegistry.forServer(level.getServer()).synchronize(
                contextId,
                players.stream().filter(player -> player.level() == level).toList(),
                observers.stream().filter(player -> player.level() == level).toList(),
                administrators.stream().filter(player -> player.level() == level).toList()), nextMode);
    }

    public void tick(VoiceAudience audience, AcousticMode nextMode) {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Acoustic tick requires the server thread");
        if (released || routingRetired)
            return;
        // A change in membership epochs or in either observer set forces a rebuild even when
        // nobody moved.
        routingDirty |= !sampledMembershipEpochs.equals(audience.membershipEpochs());
        sampledMembershipEpochs = audience.membershipEpochs();
        final List<ServerPlayer> players = audience.participants();
        final List<ServerPlayer> observers = audience.observers();
        final List<ServerPlayer> administrators = audience.administrators();
        Set<UUID> ordinary = observers.stream().map(Entity::getUUID).collect(Collectors.toUnmodifiableSet());
        Set<UUID> admins = administrators.stream().map(Entity::getUUID).collect(Collectors.toUnmodifiableSet());
        routingDirty |= !ordinary.equals(ordinaryObservers) || !admins.equals(adminObservers);
        ordinaryObservers = ordinary;
        adminObservers = admins;
        // Receivers are located in the order participants, observers, administrators. A UUID
        // listed more than once is simply written again to the same map key.
        final var receivers = new ArrayList<>(players);
        receivers.addAll(observers);
        receivers.addAll(administrators);
        try (var ignored = PerformanceTimer.start(PerformanceStage.ACOUSTIC_RUNTIME_TICK)) {
            if (terminalPlan == null)
                update(players, receivers, nextMode);
            else
                updateTerminal(audience);
        }
    }

    /**
     * Applies pending geometry, chunk and portal changes as update does. A portal revision change
     * only invalidates the cache here, because the terminal plan is given the topologies, portals
     * and loaded chunks directly.
     */
    private void updateTerminal(VoiceAudience audience) {
        rebuildRuntimeGeometry();
        synchronizeChunks();
        portals.tick();
        if (traversalRevision != portals.revision()) {
            fieldCache.invalidate(true, false);
            traversalRevision = portals.revision();
        }
        voiceSnapshot = terminalPlan.update(
                audience, topology, runtimeTopology, portals, loadedChunks,
                fieldCache, terminalProgress);
        publishVoice();
    }

    private void update(Collection<ServerPlayer> players, Collection<ServerPlayer> receivers, AcousticMode nextMode) {
        rebuildRuntimeGeometry();
        synchronizeChunks();
        // A mode switch changes which topology participants use. Resolvers and traversals are
        // rebuilt and the cache is invalidated. A participant-only snapshot with no routes is
        // published, so nobody is heard across the switch.
        if (mode != nextMode) {
            routingDirty = true;
            mode = nextMode;
            refreshResolvers();
            traversalRevision = -1L; fieldCache.invalidate(true, false);
            Set<UUID> participants = new HashSet<>(); players.forEach(p -> participants.add(p.getUUID()));
            voiceSnapshot = new AcousticVoiceSnapshot(participants, Map.of()); publishVoice();
        }
        portals.tick();
        // The revision differs after a portal change or after traversalRevision was reset to -1.
        // Routes are cleared, and both indexed traversals are rebuilt with the same topology
        // choice as refreshResolvers.
        if (traversalRevision != portals.revision()) {
            routingDirty = true;
            fieldCache.invalidate(true, false);
            voiceSnapshot = new AcousticVoiceSnapshot(voiceSnapshot.participants(), Map.of());
            publishVoice();
            indexedTraversal = new IndexedAcousticTraversal(mode == AcousticMode.NIGHT ? topology : runtimeTopology, portals);
            observerTraversal = new IndexedAcousticTraversal(
                    runtimeTopology, portals, loadedChunks);
            traversalRevision = portals.revision();
        }
        nextLocations.clear(); nextObserverLocations.clear(); Set<UUID> participants = new HashSet<>(); players.forEach(p -> participants.add(p.getUUID()));
        for (var player : receivers) {
            if (player.level() != level)
                continue;
            // Every receiver gets an observer location attempt, even a participant.
            // Participant-profile locations are filtered further below.
            var observerLocation = observerLocator.locate(player, mode);
            if (observerLocation != null)
                nextObserverLocations.put(player.getUUID(), observerLocation);
            var location = locator.locate(player, mode);
            if (location == null)
                continue;
            // At night a participant keeps a location only if the room at its located position
            // matches the room its body is in. That room is found at its block position, or
            // through the locator's overlap check when the block is in no room. Otherwise the
            // player gets no participant location.
            if (mode == AcousticMode.NIGHT) {
                var physical = topology.nightRooms().roomAt(player.blockPosition());
                if (physical == null)
                    physical = locator.physicalOverlapRoom(player, mode);
                if (physical == null || !physical.equals(topology.nightRooms().roomAt(location.pos())))
                    continue;
            }
            nextLocations.put(player.getUUID(), location);
        }
        // Prunes per-player locator state to the players located this tick.
        locator.retainPlayers(nextLocations.keySet()); observerLocator.retainPlayers(nextObserverLocations.keySet());
        // Reuses the published snapshot only when nothing is dirty, all locations and participants
        // match, and no sources are pending. Pending sources therefore force a recompute on every
        // tick until their fields arrive.
        if (!routingDirty && nextObserverLocations.equals(observerLocations)
                && nextLocations.equals(locations) && participants.equals(voiceSnapshot.participants())
                && voiceSnapshot.pendingSources().isEmpty()) {
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_ROUTING_REUSES, 1); return;
        }
        locations.clear(); locations.putAll(nextLocations);
        observerLocations.clear(); observerLocations.putAll(nextObserverLocations);
        // Participant-profile fields are requested for located participants and administrators.
        // Observer-profile fields are requested for every observer location, but only while at
        // least one observer or administrator is present.
        Set<AcousticFieldKey> current = new HashSet<>(); locations.forEach((id, location) -> { if (participants.contains(id) || adminObservers.contains(id)) current.add(fieldKey(location, AcousticListeningProfile.PARTICIPANT)); });
        if (!ordinaryObservers.isEmpty() || !adminObservers.isEmpty())
            observerLocations.forEach((id, location) -> current.add(
                    fieldKey(location, AcousticListeningProfile.OBSERVER)));
        // The cache may return fewer fields than requested, for example while asynchronous
        // searches are still running. The snapshot is built from whatever is available.
        Map<AcousticFieldKey, IndexedAcousticDistanceField> activeFields = fieldCache.plan(
                current, runtimeTopology.grid(), indexedTraversal, observerTraversal, mode, portals.revision());
        voiceSnapshot = AcousticPairPublisher.build(participants, ordinaryObservers, adminObservers,
                Map.of(AcousticListeningProfile.PARTICIPANT, locations,
                        AcousticListeningProfile.OBSERVER, observerLocations),
                activeFields, this::fieldKey, mode, topology);
        // When the returned fields are fewer than the requested keys, the pending period is opened
        // or kept open. Once a tick gets them all, the wall time since that period began is
        // recorded and the timer reset, so if it began 50 ms earlier, 50 ms is recorded.
        PerformanceRegistry.shared.gauge(PerformanceGauge.ACOUSTIC_FIELD_CACHE_BYTES, metricOwner, fieldCache.bytes()); publishVoice(); routingDirty = false; boolean incomplete = activeFields.size() < current.size(); if (incomplete) markAudioIncomplete(); if (!incomplete && audioPendingSince != 0L) { PerformanceRegistry.shared.recordWall(PerformanceStage.ACOUSTIC_AUDIO_PENDING, System.nanoTime() - audioPendingSince); audioPendingSince = 0L; }
    }
    /**
     * Returns null for a player in another level, or when the player's block position is in no
     * night room.
     */
    public AcousticRoomId locateNightRoom(ServerPlayer player) { if (player.level() != level) return null; var body = player.blockPosition(); return topology.nightRooms().roomAt(body); }
    /**
     * Both the feet position and a point nightBodyOffset higher must belong to the required room,
     * so a player cannot lean their upper body into a neighbouring room.
     */
    public boolean occupiesNightRoom(ServerPlayer player, AcousticRoomId required) { if (player.level() != level) return false; return NightMovementBoundary.belongsToRoom(topology, BlockPos.containing(player.position()), required) && NightMovementBoundary.belongsToRoom(topology, BlockPos.containing(player.position().add(0, nightBodyOffset(player), 0)), required); }

    public boolean movementStayedInNightRoom(Vec3 from, Vec3 to, AcousticRoomId required) {
        return NightMovementBoundary.segmentStaysInRoom(topology, from, to, required);
    }

    /**
     * Takes the lower of three quarters of the hitbox height and the eye height. For example,
     * height 2.0 and eye height 1.4 give min(1.5, 1.4) = 1.4.
     */
    public static double nightBodyOffset(ServerPlayer player) { return Math.min(player.getBbHeight() * .75, player.getEyeHeight()); }

    public AcousticTopology topology() { return topology; }

    /**
     * Only positions the portal tracker accepts as dirty have any effect. The cache is invalidated
     * with both flags false, unlike the chunk and geometry paths, and routes are cleared until the
     * next update.
     */
    public void blockChanging(BlockPos position) {
        if (released || routingRetired)
            return;
        if (!portals.markDirty(position))
            return;
        fieldCache.invalidate(false, false);
        routingDirty = true;
        markAudioIncomplete();
        voiceSnapshot = new AcousticVoiceSnapshot(voiceSnapshot.participants(), Map.of(), Set.of());
        publishVoice();
    }

    public AcousticMode mode() { return mode; }
    /**
     * Opens the pending period only when none is open, but counts every incomplete snapshot.
     */
    private void markAudioIncomplete() { if (audioPendingSince == 0L) audioPendingSince = System.nanoTime(); PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_INCOMPLETE_SNAPSHOTS, 1); }
    public AcousticVoiceSnapshot voiceSnapshot() { return voiceSnapshot; }

    public long portalRevision() { return portals.revision(); }
    public PortalRuntimeState portalState(BlockPos pos) { return portals.stateAt(pos); }
    private record DiagnosticPair(AcousticListeningProfile profile, AcousticLocation source, AcousticLocation target) {}
    /**
     * A listener in either observer set is treated as an observer. Both speaker and listener are
     * then looked up in that profile's location map.
     */
    private DiagnosticPair diagnosticPair(UUID speaker, UUID listener) {
        var profile = !ordinaryObservers.contains(listener) && !adminObservers.contains(listener)
                ? AcousticListeningProfile.PARTICIPANT : AcousticListeningProfile.OBSERVER;
        var selected = profile == AcousticListeningProfile.OBSERVER ? observerLocations : locations;
        return new DiagnosticPair(profile, selected.get(speaker), selected.get(listener));
    }
    /**
     * Diagnostic only. Observer traces build a fresh pathfinder limited to loaded chunks, while
     * participant traces reuse the shared one. It returns blocked when either location is missing
     * or when the night-room rule separates them.
     */
    public AcousticPathTrace trace(UUID speaker, UUID listener) {
        var pair = diagnosticPair(speaker, listener); var profile = pair.profile();
        var source = pair.source(); var target = pair.target();
        if (source == null || target == null) return AcousticPathTrace.blocked();
        if (profile.requiresSameNightRoom() && mode == AcousticMode.NIGHT && !sameNightRoom(source, target))
            return AcousticPathTrace.blocked();
        return profile == AcousticListeningProfile.OBSERVER
                ? new AcousticPathfinder(new AcousticTraversal(runtimeTopology, portals, loadedChunks))
                        .trace(source, target, mode, profile)
                : pathfinder.trace(source, target, mode, profile);
    }
    /**
     * Returns Integer.MAX_VALUE when either location is missing, when the two are in different
     * media, when they are in different night rooms where that rule applies, or when the speaker's
     * field is not cached. Otherwise it reads the cost at the listener's position from the
     * speaker's field.
     */
    public int cost(UUID speaker, UUID listener) {
        var pair = diagnosticPair(speaker, listener);
        var profile = pair.profile();
        var source = pair.source();
        var target = pair.target();
        if (source == null || target == null || source.medium() != target.medium())
            return Integer.MAX_VALUE;
        if (profile.requiresSameNightRoom() && mode == AcousticMode.NIGHT && !sameNightRoom(source, target))
            return Integer.MAX_VALUE;
        var field = fieldCache.get(fieldKey(source, profile));
        return field == null ? Integer.MAX_VALUE : field.costAt(target.pos());
    }
    private boolean sameNightRoom(AcousticLocation source, AcousticLocation target) {
        var room = topology.nightRooms().roomAt(source.pos());
        return room != null && room.equals(topology.nightRooms().roomAt(target.pos()));
    }

    /**
     * The key includes the current mode and portal revision, so a mode switch or portal change
     * makes earlier keys miss in the cache.
     */
    private AcousticFieldKey fieldKey(AcousticLocation location, AcousticListeningProfile profile) {
        return fieldCache.key(topology.grid().index(location.pos()), location, mode, profile, portals.revision());
    }
}
