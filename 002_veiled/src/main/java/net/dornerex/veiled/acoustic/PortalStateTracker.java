/*
 * Keeps the last read runtime state of every portal, keyed by packed position, plus a revision
 * counter that rises whenever a refresh sees any state differ. Block changes call markDirty, and
 * tick rereads the dirty portals. Every twentieth call to tick rereads all portals. Consumers
 * compare revision to detect changes and query stateAt for details.
 */
package net.dornerex.veiled.acoustic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Polls only changed or occasionally checkpointed portal descriptors. */
public final class PortalStateTracker {
    private final List<PortalDescriptor> portals;
    private final Function<PortalDescriptor, PortalRuntimeState> readState;
    private final Map<Long, PortalRuntimeState> states = new HashMap<>();
    private final Map<Long, PortalDescriptor> descriptors = new HashMap<>();
    private final Set<Long> dirty = new HashSet<>();
    private int ticks;
    private long revision;

    public PortalStateTracker(final ServerLevel level, final AcousticTopology topology) {
        // getChunkNow returns only chunks that are already loaded, so portals in unloaded chunks
        // read as invalid without forcing a load; shifting x and z right by 4 turns block
        // coordinates into chunk coordinates.
        this(topology.portals(), portal -> level.getChunkSource().getChunkNow(
                portal.position().getX() >> 4, portal.position().getZ() >> 4) == null
                ? PortalRuntimeState.invalid()
                : PortalRuntimeState.read(portal, level.getBlockState(portal.position())));
    }

    public PortalStateTracker(final List<PortalDescriptor> portals,
                              final Function<PortalDescriptor, PortalRuntimeState> readState) {
        this.portals = List.copyOf(portals);
        this.readState = readState;
        // Every portal starts dirty, so the first update fills states; a later descriptor at the
        // same position replaces an earlier one.
        for (final var portal : portals) {
            descriptors.put(portal.position().asLong(), portal);
            dirty.add(portal.position().asLong());
        }
    }

    /**
     * A change at a position or at any of its six neighbours can affect a portal; returns true if
     * any of those seven cells holds one.
     */
    public boolean markDirty(final BlockPos position) {
        var affected = mark(position.asLong());
        for (final var direction : Direction.values()) {
            affected |= mark(position.relative(direction).asLong());
        }
        return affected;
    }

    private boolean mark(final long position) {
        if (!descriptors.containsKey(position)) return false;
        dirty.add(position);
        return true;
    }

    public void tick() {
        if (++ticks % 20 == 0) dirty.addAll(descriptors.keySet());
        updateDirty();
    }

    public void updateDirty() {
        var changed = false;
        for (final var key : dirty) {
            final var portal = descriptors.get(key);
            final var current = readState.apply(portal);
            // A portal's first read has no previous value and always counts as a change, so the
            // first update bumps revision.
            final var previous = states.put(portal.position().asLong(), current);
            if (!current.equals(previous)) changed = true;
        }
        dirty.clear();
        if (changed) revision++;
    }

    public PortalRuntimeState stateAt(final BlockPos position) {
        // Positions that were never read, or that hold no portal, report the invalid state.
        return states.getOrDefault(position.asLong(), PortalRuntimeState.invalid());
    }

    public long revision() {
        return revision;
    }
}
