/*
 * Builds per-cell acoustic policies from a topology so a search can ask for a cell's medium and
 * the cost of crossing between two cells. The constructor indexes every portal once by grid index,
 * storing its descriptor and the runtime state the tracker reports at that moment. Every query
 * goes through the private policy method, which by default uses the participant profile. For the
 * observer profile, cells in chunks outside the supplied loaded set get a fixed fallback policy
 * instead of their real one.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellPolicy;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.FaceMask;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.dornerex.veiled.infrastructure.acoustic.runtime.PortalRuntimeState;
import net.dornerex.veiled.infrastructure.acoustic.runtime.PortalStateTracker;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

public final class IndexedAcousticTraversal {
    private final AcousticTopology topology;
    /**
     * Null means no chunk filtering. Otherwise it holds an immutable copy, so later changes to the
     * caller's set have no effect here.
     */
    private final Set<Long> loadedChunks;
    /**
     * Keyed by grid index. Cells with no portal have no entry, so get returns null for them.
     */
    private final Int2ObjectOpenHashMap<PortalDescriptor> descriptors = new Int2ObjectOpenHashMap<>();
    private final Int2ObjectOpenHashMap<PortalRuntimeState> portals = new Int2ObjectOpenHashMap<>();
    /**
     * Grid indices of every portal whose kind is anything other than TRAPDOOR.
     */
    private final IntOpenHashSet penalized = new IntOpenHashSet();

    public IndexedAcousticTraversal(AcousticTopology topology, PortalStateTracker states) {
        // Passing null for loaded chunks turns off the observer chunk check entirely.
        this(topology, states, null);
    }

    public IndexedAcousticTraversal(
            AcousticTopology topology,
            PortalStateTracker states,
            Set<Long> loadedChunks
    ) {
        this.topology = topology;
        this.loadedChunks = loadedChunks == null ? null : Set.copyOf(loadedChunks);
        // If two portals map to the same grid index, the later one overwrites the earlier in both
        // maps.
        for (PortalDescriptor portal : topology.portals()) {
            int index = topology.grid().index(portal.position());
            descriptors.put(index, portal);
            portals.put(index, states.stateAt(portal.position()));
            if (portal.kind() != PortalKind.TRAPDOOR) {
                penalized.add(index);
            }
        }
    }

    public AcousticMedium mediumAt(int index, AcousticMode mode) {
        return mediumAt(index, mode, AcousticListeningProfile.PARTICIPANT);
    }

    public AcousticMedium mediumAt(int index, AcousticMode mode, AcousticListeningProfile profile) {
        return policy(index, mode, profile).medium();
    }

    private AcousticCellPolicy policy(int index, AcousticMode mode, AcousticListeningProfile profile) {
        // The chunk key comes from the block x and z shifted right by 4 (16-block chunks). For
        // example, x=37, z=-5 gives chunk (2, -1). Negative indices skip this check.
        if (profile == AcousticListeningProfile.OBSERVER
                && loadedChunks != null
                && index >= 0
                && !loadedChunks.contains(ChunkPos.pack(
                        topology.grid().xAt(index) >> 4,
                        topology.grid().zAt(index) >> 4))) {
            // Fixed fallback policy for unloaded chunks seen by an observer. It does not depend on
            // the topology or the portal state.
            return new AcousticCellPolicy(null, FaceMask.ALL, FaceMask.NONE, 0);
        }
        // Passes null descriptor and state for cells without a portal.
        return AcousticCellPolicy.cell(
                topology,
                index,
                descriptors.get(index),
                portals.get(index),
                mode,
                profile
        );
    }

    public int traversalCost(int from, int to, Direction direction, AcousticMedium medium, AcousticMode mode) {
        return traversalCost(from, to, direction, medium, mode, AcousticListeningProfile.PARTICIPANT);
    }

    public int traversalCost(
            int from,
            int to,
            Direction direction,
            AcousticMedium medium,
            AcousticMode mode,
            AcousticListeningProfile profile
    ) {
        // Both endpoint policies use the same mode and profile. This means an unloaded endpoint
        // also changes an observer's edge cost.
        return AcousticCellPolicy.edgeCost(policy(from, mode, profile), policy(to, mode, profile), direction, medium);
    }

}
