/*
 * Caches the runtime state of each portal in a topology, keyed by packed block position, and
 * re-reads only the portals marked dirty. Callers mark single positions or whole chunks dirty, and
 * updateDirty then reads each dirty portal, stores the result, and bumps revision once if any
 * state changed, so holders of a revision can tell stale data. tick forces every portal dirty on
 * each twentieth call. Portals in chunks the availability check rejects read as invalid.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PortalStateTracker {
    private final Function<PortalDescriptor, PortalRuntimeState> readState;
    /**
     * Tested with a packed chunk key; the public constructor makes it accept every chunk.
     */
    private final LongPredicate available;
    private final Map<Long, PortalRuntimeState> states = new HashMap<>();
    private final Map<Long, PortalDescriptor> descriptors = new HashMap<>();
    /**
     * Packed chunk key to the packed positions of the portals inside it, so markChunkDirty finds
     * them without scanning all portals.
     */
    private final Map<Long, List<Long>> byChunk = new HashMap<>();
    private final Set<Long> dirty = new HashSet<>();
    private int ticks;
    /**
     * Rises by at most one per updateDirty call, however many portals changed.
     */
    private long revision;

    PortalStateTracker(
            AcousticTopology topology,
            AcousticChunkMembership<LevelChunk> chunks) {
        // Reads block states from observed chunks only; a portal whose chunk is not observed reads
        // as invalid.
        this(topology.portals(), portal -> {
            LevelChunk chunk = chunks.observed(chunk(portal.position()));
            return chunk == null
                    ? PortalRuntimeState.invalid()
                    : PortalRuntimeState.read(portal, chunk.getBlockState(portal.position()));
        }, key -> chunks.observed(key) != null);
    }

    public PortalStateTracker(
            List<PortalDescriptor> portals,
            Function<PortalDescriptor, PortalRuntimeState> readState) {
        this(portals, readState, ignored -> true);
    }

    private PortalStateTracker(
            List<PortalDescriptor> portals,
            Function<PortalDescriptor, PortalRuntimeState> readState,
            LongPredicate available) {
        this.readState = readState;
        this.available = available;
        for (var portal : portals) {
            long key = portal.position().asLong();
            descriptors.put(key, portal);
            byChunk.computeIfAbsent(chunk(portal.position()), ignored -> new ArrayList<>()).add(key);
            // Every portal starts dirty, so the first update reads all of them.
            dirty.add(key);
        }
    }

    private static long chunk(BlockPos pos) {
        // An arithmetic shift floors toward negative values: x 17 gives chunk 1, and x -1 gives
        // chunk -1.
        return ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    void markChunkDirty(long chunk) {
        var affected = byChunk.get(chunk);
        if (affected != null) dirty.addAll(affected);
    }

    public boolean markDirty(BlockPos position) {
        boolean affected = mark(position.asLong());
        // The six neighbours are marked too, so a block change next to a portal re-reads it; the
        // result is true if any of the seven positions holds a portal.
        for (var direction : Direction.values()) affected |= mark(position.relative(direction).asLong());
        return affected;
    }

    private boolean mark(long position) {
        if (!descriptors.containsKey(position)) return false;
        dirty.add(position);
        return true;
    }

    /**
     * Throws if any chunk holding a portal is unavailable; otherwise reads all pending portals.
     */
    void initializeRequired() {
        for (long chunk : byChunk.keySet()) {
            if (!available.test(chunk)) {
                throw new IllegalStateException("A required lobby portal chunk is unavailable: "
                        + ChunkPos.getX(chunk) + "," + ChunkPos.getZ(chunk));
            }
        }
        updateDirty();
    }

    public void tick() {
        // Every 20 ticks all portals are re-read.
        if (++ticks % 20 == 0) dirty.addAll(descriptors.keySet());
        updateDirty();
    }

    public void updateDirty() {
        boolean changed = false;
        for (long packed : dirty) {
            // Never null: dirty only receives keys that are in descriptors.
            var descriptor = descriptors.get(packed);
            var current = available.test(chunk(descriptor.position())) ? readState.apply(descriptor) : PortalRuntimeState.invalid();
            var previous = states.put(packed, current);
            // On the first read previous is null, so it always counts as a change and bumps
            // revision.
            if (!current.equals(previous)) changed = true;
        }
        dirty.clear();
        if (changed) revision++;
    }

    public PortalRuntimeState stateAt(BlockPos pos) {
        // A cached state is hidden as invalid while its chunk is unavailable, and a position
        // without a portal is also invalid.
        return available.test(chunk(pos))
                ? states.getOrDefault(pos.asLong(), PortalRuntimeState.invalid())
                : PortalRuntimeState.invalid();
    }

    public long revision() {
        return revision;
    }
}
