package net.dornerex.veiled.acoustic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.voice.MatchVoiceRoutingSnapshot;
import net.dornerex.veiled.voice.VeiledVoiceRouting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Owns topology-scoped portal state, movement locations, routing, and distance fields of one level. */
public final class AcousticRuntime {
    /**
     * Weak keys and weak values: the registry keeps neither a level nor its runtime alive, so
     * every lookup must handle a cleared reference.
     */
    private static final Map<ServerLevel, WeakReference<AcousticRuntime>> runtimes = new WeakHashMap<>();
    private final ServerLevel level;
    private final AcousticTopology topology;
    private AcousticTopology runtimeTopology;
    private PortalStateTracker portals;
    private AcousticPlayerLocator locator;
    private AcousticPathfinder pathfinder;
    private final IndexedAcousticPathfinder indexedPathfinder = new IndexedAcousticPathfinder();
    private IndexedAcousticTraversal indexedTraversal;
    private long traversalRevision = -1L;
    private final Map<UUID, AcousticLocation> locations = new HashMap<>();
    private final Map<UUID, AcousticLocation> nextLocations = new HashMap<>();
    private boolean routingDirty = true;
    private MatchVoiceRoutingSnapshot publishedRouting;

    /**
     * Publishes only when the candidate differs from the global snapshot, so an equal snapshot is
     * not replaced by a new object.
     */
    private void publishVoice() {
        var candidate = new MatchVoiceRoutingSnapshot(
            voiceSnapshot.participants(),
            ordinaryObservers,
            adminObservers,
            voiceSnapshot.audible(),
            voiceSnapshot.pendingSources()
        );
        if (!candidate.equals(VeiledVoiceRouting.snapshot())) {
            VeiledVoiceRouting.publish(candidate);
        }
        // Records the global snapshot rather than the candidate. The identity check in update then
        // still matches when an equal snapshot was already published, and fails once another
        // publisher replaces it.
        publishedRouting = VeiledVoiceRouting.snapshot();
    }
    private final AcousticSearchMode searchMode;
    private final AcousticFieldScheduler scheduler;
    private boolean released;
    private final Set<BlockPos> geometryChanges = new HashSet<>();
    private AcousticMode mode = AcousticMode.DAY;
    /* LRU cache retained between play ticks so identical field keys can be reused without rebuilding. */
    private final Map<AcousticFieldKey, IndexedAcousticDistanceField> fields =
        new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Cache budget of 32 * 1024 * 1024 = 33,554,432 estimated bytes.
     */
    private static final long CACHE_BYTES = 32L * 1024L * 1024L;
    private long fieldBytes;
    /** Registry owner for this runtime's acoustic cache gauge. */
    private final String metricOwner = UUID.randomUUID().toString();
    private long requests;
    private long hits;
    private long misses;
    private long evictions;
    private long visitedCells;

    /** Returns cumulative cache counters as a diagnostic string. */
    public String cacheDiagnostics() {
        return "requests=" + requests + ", hits=" + hits + ", misses=" + misses
            + ", evictions=" + evictions + ", visitedCells=" + visitedCells
            + ", estimatedBytes=" + fieldBytes + ", pending=" + (scheduler == null ? 0 : scheduler.pendingCount()) + ", mode=" + searchMode;
    }
    /* Volatile reference lets the dedicated voice thread observe a fully constructed snapshot. */
    private volatile AcousticVoiceSnapshot voiceSnapshot = AcousticVoiceSnapshot.empty();
    /** Start time of the current incomplete acoustic period used for audio latency metrics. */
    private long audioPendingSince;
    private Set<UUID> ordinaryObservers = Set.of();
    private Set<UUID> adminObservers = Set.of();

    public AcousticRuntime(ServerLevel level, AcousticTopology topology) {
        // Synchronous mode creates no scheduler, so the inline executor is never used for
        // searches.
        this(level, topology, AcousticSearchMode.SYNCHRONOUS_INDEXED, Runnable::run);
    }

    /** Chooses the search mode and the executor used for asynchronous field searches. */
    public AcousticRuntime(ServerLevel level, AcousticTopology topology, AcousticSearchMode searchMode, Executor worker) {
        this.level = level;
        this.topology = topology;
        this.runtimeTopology = topology;
        this.searchMode = searchMode;
        this.portals = new PortalStateTracker(level, topology);
        var traversal = new AcousticTraversal(topology, portals);
        this.locator = new AcousticPlayerLocator(topology, traversal);
        this.pathfinder = new AcousticPathfinder(traversal);
        // The scheduler exists only in asynchronous mode, and every other use checks it for null.
        this.scheduler = searchMode == AcousticSearchMode.ASYNCHRONOUS_INDEXED ? new AcousticFieldScheduler(
            worker,
            // Scheduler completions finalize exclusively on the owning server thread.
            task -> level.getServer().schedule(new TickTask(level.getServer().getTickCount(), task)),
            result -> {
                var key = result.key();
                // Retain only fields that still match the current portal revision and mode.
                if (released || key.portalRevision() != portals.revision() || key.mode() != mode) {
                    return;
                }
                retainField(key, result.field());
            },
            failure -> Veiled.LOGGER.debug("Acoustic field search unavailable", failure)
        ) : null;
        // Replaces any earlier registration for the level without releasing the earlier runtime.
        runtimes.put(level, new WeakReference<>(this));
    }

    /** Forwards a pending block change to the level's runtime, if any. */
    public static void blockChanging(ServerLevel level, BlockPos pos) {
        var reference = runtimes.get(level);
        var runtime = reference == null ? null : reference.get();
        if (runtime != null) {
            runtime.blockChanging(pos);
        }
    }

    /** Releases the level's runtime, or drops a stale registration. */
    public static void release(ServerLevel level) {
        var reference = runtimes.get(level);
        var runtime = reference == null ? null : reference.get();
        if (runtime != null) {
            runtime.release();
            return;
        }
        // The runtime was collected or never registered, so only the cleared entry is dropped.
        runtimes.remove(level);
    }

    /** Marks static geometry dirty and invalidates cached propagation before the core state writes. */
    public static void geometryChanging(ServerLevel level, BlockPos pos) {
        var reference = runtimes.get(level);
        var runtime = reference == null ? null : reference.get();
        // Positions outside the acoustic grid and released runtimes are ignored.
        if (runtime == null || runtime.released || runtime.topology.grid().index(pos) < 0) {
            return;
        }
        // Stores an immutable copy, because a mutable position could change after insertion and
        // break the set's hashing.
        runtime.geometryChanges.add(pos.immutable());
        runtime.routingDirty = true;
        runtime.fields.clear();
        runtime.fieldBytes = 0L;
        if (runtime.scheduler != null) {
            runtime.scheduler.cancelPending();
        }
        // Runtime geometry invalidates topology snapshot: disconnected state must not outlive it.
        runtime.voiceSnapshot = new AcousticVoiceSnapshot(runtime.voiceSnapshot.participants(), Map.of());
        runtime.publishVoice();
    }

    /** Reclassifies changed positions into a copy of the runtime grid without scanning the world. */
    private void rebuildRuntimeGeometry() {
        if (geometryChanges.isEmpty()) {
            return;
        }
        // Works on a copy so the grid already handed to field requests and resolvers is not
        // altered in place.
        var grid = runtimeTopology.grid().mutableCopy();
        var descriptors = new ArrayList<PortalDescriptor>(runtimeTopology.portals());
        var classifier = new AcousticClassifier();
        for (var pos : geometryChanges) {
            var state = level.getBlockState(pos);
            var type = classifier.classify(state);
            grid.set(grid.index(pos), type);
            // Drops any descriptor at the position first, so a changed position keeps at most one
            // descriptor and a former portal loses its own.
            descriptors.removeIf(portal -> portal.position().equals(pos));
            if (type == AcousticCellType.PORTAL) {
                descriptors.add(PortalDescriptor.capture(pos, state));
            }
        }
        runtimeTopology = topology.withRuntimeGeometry(grid, descriptors);
        // The new tracker starts from the new topology. Resetting traversalRevision forces update
        // to rebuild the indexed traversal in this same tick.
        portals = new PortalStateTracker(level, runtimeTopology);
        refreshResolvers();
        traversalRevision = -1L;
        geometryChanges.clear();
    }

    /** Rebinds resolvers to the topology authorized by the mode. */
    private void refreshResolvers() {
        // Night ignores runtime geometry edits and always resolves against the original topology.
        var effective = mode == AcousticMode.NIGHT ? topology : runtimeTopology;
        var traversal = new AcousticTraversal(effective, portals);
        locator = new AcousticPlayerLocator(effective, traversal);
        pathfinder = new AcousticPathfinder(traversal);
    }

    /** Idempotently stops the scheduler, clears retained fields, and publishes an empty routing snapshot. */
    public void release() {
        // Checked before the released flag, so an off-thread call throws even after release.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Acoustic release requires the server thread");
        }
        if (released) {
            return;
        }
        // A released runtime can never be selected again by a stale material callback.
        released = true;
        var reference = runtimes.get(level);
        // Removes the registration only if it still points here, so a newer runtime for the same
        // level stays registered.
        if (reference != null && reference.get() == this) {
            runtimes.remove(level);
        }
        if (scheduler != null) {
            scheduler.release();
        }
        fields.clear();
        fieldBytes = 0L;
        voiceSnapshot = AcousticVoiceSnapshot.empty();
        VeiledVoiceRouting.publish(voiceSnapshot);
        PerformanceRegistry.shared.gauge(PerformanceGauge.ACOUSTIC_FIELD_CACHE_BYTES, metricOwner, 0L);
    }

    /** Ticks without observers or administrators. */
    public void tick(Collection<ServerPlayer> players, AcousticMode nextMode) {
        tick(players, List.of(), List.of(), nextMode);
    }

    /** Routes current participants, ordinary observers, and administrators. */
    public void tick(
        Collection<ServerPlayer> players,
        Collection<ServerPlayer> observers,
        Collection<ServerPlayer> administrators,
        AcousticMode nextMode
    ) {
        var ordinary = observers.stream().map(ServerPlayer::getUUID).collect(Collectors.toUnmodifiableSet());
        var admins = administrators.stream().map(ServerPlayer::getUUID).collect(Collectors.toUnmodifiableSet());
        // Uses |= so an unchanged observer set never clears a dirty flag set earlier.
        routingDirty |= !ordinary.equals(ordinaryObservers) || !admins.equals(adminObservers);
        ordinaryObservers = ordinary;
        adminObservers = admins;
        // A player in several lists is located once per list. Locations are keyed by UUID, so the
        // last result wins.
        var receivers = new ArrayList<ServerPlayer>(players);
        receivers.addAll(observers);
        receivers.addAll(administrators);
        try (var ignored = PerformanceTimer.start(PerformanceStage.ACOUSTIC_RUNTIME_TICK)) {
            update(players, receivers, nextMode);
        }
    }

    /** Rebuilds listener locations, fields, and the room-aware voice visibility snapshot. */
    private void update(
        Collection<ServerPlayer> players,
        Collection<ServerPlayer> receivers,
        AcousticMode nextMode
    ) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Acoustic tick requires the server thread");
        }
        if (released) {
            return;
        }
        // Geometry is applied before the mode switch and the portal tick, so resolvers and
        // traversal bind to the newest runtime topology.
        rebuildRuntimeGeometry();
        if (mode != nextMode) {
            routingDirty = true;
            mode = nextMode;
            refreshResolvers();
            traversalRevision = -1L;
            // Fields and voice data are mode specific and must not leak across states.
            fields.clear();
            if (scheduler != null) {
                scheduler.cancelPending();
            }
            fieldBytes = 0L;
            Set<UUID> participants = new HashSet<>();
            players.forEach(player -> participants.add(player.getUUID()));
            // Participants stay known but hear nothing until the next complete rebuild.
            voiceSnapshot = new AcousticVoiceSnapshot(participants, Map.of());
            publishVoice();
        }
        portals.tick();
        if (traversalRevision != portals.revision()) {
            /* Portal state changed: drop fields built against the old revision. */
            routingDirty = true;
            if (scheduler != null) {
                scheduler.cancelPending();
            }
            fields.clear();
            fieldBytes = 0L;
            voiceSnapshot = new AcousticVoiceSnapshot(voiceSnapshot.participants(), Map.of());
            publishVoice();
            // Night traversal uses the original topology, matching refreshResolvers.
            indexedTraversal = new IndexedAcousticTraversal(
                mode == AcousticMode.NIGHT ? topology : runtimeTopology,
                portals);
            traversalRevision = portals.revision();
        }
        nextLocations.clear();
        Set<UUID> participants = new HashSet<>();
        players.forEach(player -> participants.add(player.getUUID()));
        for (var player : receivers) {
            // Players in another level get no location here, so they neither speak nor listen.
            if (player.level() != level) {
                continue;
            }
            var location = locator.locate(player, mode);
            // At night a player is routed only while the physical body room matches the located room.
            if (location != null) {
                if (mode == AcousticMode.NIGHT) {
                    var physical = topology.nightRooms().roomAt(player.blockPosition());
                    if (physical == null) {
                        // Falls back to the overlap check when the block position lies in no night
                        // room.
                        physical = locator.physicalOverlapRoom(player, mode);
                    }
                    if (physical == null
                        || !physical.equals(topology.nightRooms().roomAt(location.pos()))) {
                        /* Do not expose or publish a player that left the physical room. */
                        continue;
                    }
                }
                nextLocations.put(player.getUUID(), location);
            }
        }
        locator.retainPlayers(nextLocations.keySet());
        // Reuses the published routing only when nothing changed, no speaker is pending and the
        // global snapshot is still the exact object published here. Pending sources force a
        // rebuild every tick until their fields arrive.
        if (!routingDirty && nextLocations.equals(locations)
            && participants.equals(voiceSnapshot.participants())
            && voiceSnapshot.pendingSources().isEmpty()
            && publishedRouting == VeiledVoiceRouting.snapshot()) {
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_ROUTING_REUSES, 1L);
            return;
        }
        /* The runtime owns a stable snapshot buffer; no defensive map copies are allocated here. */
        locations.clear();
        locations.putAll(nextLocations);
        /* Identical sound sources require one field even when many observers share them. */
        Set<AcousticFieldKey> current = new HashSet<>();
        locations.forEach((id, location) -> {
            // Only participants and administrators speak; ordinary observers only listen.
            if (participants.contains(id) || adminObservers.contains(id)) {
                current.add(fieldKey(location));
            }
        });
        /* Keep this tick's fields locally so cache evictions during the tick do not affect routing. */
        Map<AcousticFieldKey, IndexedAcousticDistanceField> activeFields = new HashMap<>();
        for (var key : current) {
            requests++;
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_SEARCH_REQUESTS, 1L);
            var field = fields.get(key);
            if (field != null) {
                hits++;
                PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CACHE_HITS, 1L);
            } else {
                misses++;
                PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CACHE_MISSES, 1L);
                // The key stays out of activeFields, which later marks its speakers pending and
                // counts the snapshot as incomplete.
                if (scheduler != null) {
                    scheduler.request(new AcousticFieldRequest(key, runtimeTopology.grid(), indexedTraversal));
                    // Missing fields leave their own speakers pending rather than exposing partial routing.
                    continue;
                } else {
                    // Synchronous mode builds the field now and caches it.
                    field = indexedPathfinder.search(runtimeTopology.grid(), indexedTraversal, key.sourceIndex(), key.medium(), key.mode());
                    // retainField may skip or later evict this field, but activeFields still holds
                    // it for this tick.
                    retainField(key, field);
                }
            }
            activeFields.put(key, field);
        }
        Map<UUID, Set<UUID>> audible = new HashMap<>();
        Set<UUID> pendingSources = new HashSet<>();
        locations.forEach((speaker, source) -> {
            if (!participants.contains(speaker) && !adminObservers.contains(speaker)) {
                return;
            }
            /* Read the field from this tick's local set, not from the cache. */
            var speakerField = activeFields.get(fieldKey(source));
            var listeners = new HashSet<UUID>();
            if (speakerField == null) {
                pendingSources.add(speaker);
                // A pending speaker is published with an empty listener set.
                audible.put(speaker, listeners);
                return;
            }
            locations.forEach((listener, target) -> {
                if (speaker.equals(listener)) {
                    return;
                }
                /* Sound does not cross medium boundaries. */
                if (source.medium() != target.medium()) {
                    return;
                }
                /* Night permits propagation only inside the same topologically bounded room. */
                if (mode == AcousticMode.NIGHT && !sameNightRoom(source, target)) {
                    return;
                }
                // A listener at a cost of 30 or less hears the speaker, so a cost of exactly 30 is
                // audible.
                if (speakerField.costAt(target.pos()) <= 30) {
                    listeners.add(listener);
                }
            });
            audible.put(speaker, listeners);
        });
        /* Publish the routing resolved on the tick thread for the voice thread. */
        voiceSnapshot = new AcousticVoiceSnapshot(participants, audible, pendingSources);
        PerformanceRegistry.shared.gauge(PerformanceGauge.ACOUSTIC_FIELD_CACHE_BYTES, metricOwner, fieldBytes);
        publishVoice();
        routingDirty = false;
        // Only asynchronous misses leave activeFields smaller than the key set.
        var incomplete = activeFields.size() < current.size();
        if (incomplete) {
            // Zero means no pending period is open. The first incomplete tick starts one and the
            // next complete tick records its length.
            if (audioPendingSince == 0L) {
                audioPendingSince = System.nanoTime();
            }
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_INCOMPLETE_SNAPSHOTS, 1L);
        }
        if (!incomplete && audioPendingSince != 0L) {
            PerformanceRegistry.shared.recordWall(
                PerformanceStage.ACOUSTIC_AUDIO_PENDING, System.nanoTime() - audioPendingSince);
            audioPendingSince = 0L;
        }
    }

    /** Returns the night room at the player's block position, or null if there is none. */
    public AcousticRoomId locateNightRoom(ServerPlayer player) {
        if (player.level() != level) {
            return null;
        }
        var body = player.blockPosition();
        return topology.nightRooms().roomAt(body);
    }

    /** Checks whether the player's feet and body positions both belong to the required night room. */
    public boolean occupiesNightRoom(ServerPlayer player, AcousticRoomId required) {
        if (player.level() != level) {
            return false;
        }
        // Both the feet position and the raised body position must belong to the room.
        return NightMovementBoundary.belongsToRoom(topology, BlockPos.containing(player.position()), required)
            && NightMovementBoundary.belongsToRoom(topology,
                BlockPos.containing(player.position().add(0.0, nightBodyOffset(player), 0.0)),
                required);
    }

    /** Checks that a movement segment stays inside the required night room. */
    public boolean movementStayedInNightRoom(Vec3 from, Vec3 to, AcousticRoomId required) {
        return NightMovementBoundary.segmentStaysInRoom(topology, from, to, required);
    }

    /** Height of the body sample above the feet, capped at eye height. */
    public static double nightBodyOffset(ServerPlayer player) {
        // For a height of 1.8 and an eye height of 1.62, the offset is min(1.35, 1.62) = 1.35.
        return Math.min(player.getBbHeight() * 0.75, player.getEyeHeight());
    }

    public AcousticTopology topology() {
        return topology;
    }

    /** Marks a portal position dirty and holds all speakers pending until routing is rebuilt. */
    public void blockChanging(BlockPos position) {
        // False means the tracker does not react to this position, so routing is left unchanged.
        if (!portals.markDirty(position)) {
            return;
        }
        routingDirty = true;
        if (audioPendingSince == 0L) {
            audioPendingSince = System.nanoTime();
        }
        PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_INCOMPLETE_SNAPSHOTS, 1L);
        // A real block change is provisional until the portal tracker proves it changed topology.
        voiceSnapshot = new AcousticVoiceSnapshot(
            voiceSnapshot.participants(), Map.of(), voiceSnapshot.participants());
        publishVoice();
    }

    public AcousticMode mode() {
        return mode;
    }

    /** Returns an immutable routing snapshot; callers must not mutate the contained collections. */
    public AcousticVoiceSnapshot voiceSnapshot() {
        return voiceSnapshot;
    }

    public long portalRevision() {
        return portals.revision();
    }

    public PortalRuntimeState portalState(BlockPos position) {
        return portals.stateAt(position);
    }

    /**
     * Unknown players and night pairs in different rooms are blocked before any path search.
     */
    public AcousticPathTrace trace(UUID speaker, UUID listener) {
        var source = locations.get(speaker);
        var target = locations.get(listener);
        if (source == null || target == null) {
            return AcousticPathTrace.blocked();
        }
        /* At night, paths never leave the room. */
        if (mode == AcousticMode.NIGHT && !sameNightRoom(source, target)) {
            return AcousticPathTrace.blocked();
        }
        return pathfinder.trace(source, target, mode);
    }

    public int cost(UUID speaker, UUID listener) {
        var source = locations.get(speaker);
        var target = locations.get(listener);
        /* Unknown players and medium changes are unreachable. */
        if (source == null || target == null || source.medium() != target.medium()) {
            return Integer.MAX_VALUE;
        }
        if (mode == AcousticMode.NIGHT && !sameNightRoom(source, target)) {
            return Integer.MAX_VALUE;
        }
        // Reads the shared cache, not a tick's active fields, so an evicted, oversized or
        // still-pending field reports unreachable.
        var field = fields.get(fieldKey(source));
        return field == null ? Integer.MAX_VALUE : field.costAt(target.pos());
    }

    private boolean sameNightRoom(AcousticLocation source, AcousticLocation target) {
        var room = topology.nightRooms().roomAt(source.pos());
        // A location outside every night room never shares a room, even with another such
        // location.
        return room != null && room.equals(topology.nightRooms().roomAt(target.pos()));
    }

    /**
     * Mode and portal revision are part of the key, so fields from another mode or revision never
     * match.
     */
    private AcousticFieldKey fieldKey(AcousticLocation location) {
        return new AcousticFieldKey(
            topology.grid().index(location.pos()),
            location.medium(),
            mode,
            portals.revision()
        );
    }

    private void retainField(AcousticFieldKey key, IndexedAcousticDistanceField field) {
        // Marks routing dirty so a field that finishes asynchronously is used on the next tick
        // even when nothing else changed.
        routingDirty = true;
        visitedCells += field.visitedCells();
        PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_NODES_VISITED, field.visitedCells());
        // A field larger than the whole budget is counted in the statistics but never cached.
        if (field.estimatedBytes() > CACHE_BYTES) {
            return;
        }
        var previous = fields.put(key, field);
        if (previous != null) {
            fieldBytes -= previous.estimatedBytes();
        }
        fieldBytes += field.estimatedBytes();
        // The new entry is the most recently used and no larger than the budget, so eviction stops
        // before removing it.
        while (fieldBytes > CACHE_BYTES) {
            var oldest = fields.entrySet().iterator();
            fieldBytes -= oldest.next().getValue().estimatedBytes();
            oldest.remove();
            evictions++;
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CACHE_EVICTIONS, 1L);
        }
    }

}
