/*
 * Answers per-cell medium and edge-cost queries by building an AcousticCellPolicy for each
 * position from the topology and the current portal states. Overloads without a profile use
 * PARTICIPANT. For the OBSERVER profile, when a loaded-chunk set was supplied, positions outside
 * it get a fixed policy instead of topology data.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellPolicy;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.FaceMask;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.dornerex.veiled.infrastructure.acoustic.runtime.PortalStateTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

public final class AcousticTraversal {
    private final AcousticTopology topology;
    private final PortalStateTracker portals;
    /**
     * Null means no chunk filter. Otherwise it holds an immutable copy of packed chunk coordinates
     * taken at construction, so later changes to the caller's set are not seen.
     */
    private final Set<Long> loadedChunks;

    public AcousticTraversal(AcousticTopology topology, PortalStateTracker portals) {
        this(topology, portals, null);
    }

    public AcousticTraversal(
        AcousticTopology topology, PortalStateTracker portals,
        Set<Long> loadedChunks
    ) {
        this.topology = topology;
        this.portals = portals;
        this.loadedChunks = loadedChunks == null ? null : Set.copyOf(loadedChunks);
    }

    private AcousticCellPolicy policy(
        BlockPos position, AcousticMode mode, AcousticListeningProfile profile
    ) {
        if (
            profile == AcousticListeningProfile.OBSERVER &&
            loadedChunks != null
        ) {
            // Shifting block x and z right by 4 gives chunk coordinates. Arithmetic shift rounds
            // down, so x = -1 maps to chunk -1, not 0.
            long chunk = ChunkPos.pack(position.getX() >> 4, position.getZ() >> 4);
            if (!loadedChunks.contains(chunk)) {
                // Positions in chunks outside the set get this fixed policy without reading
                // topology or portal state.
                return new AcousticCellPolicy(null, FaceMask.ALL, FaceMask.NONE, 0);
            }
        }
        // The policy is rebuilt on every call with nothing cached, so each edge cost builds two
        // policies.
        return AcousticCellPolicy.cell(
            topology, topology.grid().index(position),
            topology.portalAt(position), portals.stateAt(position), mode, profile
        );
    }

    public AcousticMedium mediumAt(BlockPos position, AcousticMode mode) {
        return mediumAt(position, mode, AcousticListeningProfile.PARTICIPANT);
    }

    public AcousticMedium mediumAt(
        BlockPos position,
        AcousticMode mode,
        AcousticListeningProfile profile
    ) {
        return policy(position, mode, profile).medium();
    }

    public FaceMask blockedFaces(BlockPos position, AcousticMode mode) {
        // Always evaluated under PARTICIPANT, whatever profile other queries use.
        return policy(position, mode, AcousticListeningProfile.PARTICIPANT).impassableFaces();
    }

    public int traversalCost(
        BlockPos from, BlockPos to, Direction direction, AcousticMedium medium,
        AcousticMode mode
    ) {
        return traversalCost(
            from, to, direction, medium, mode,
            AcousticListeningProfile.PARTICIPANT
        );
    }

    public int traversalCost(
        BlockPos from, BlockPos to, Direction direction, AcousticMedium medium,
        AcousticMode mode, AcousticListeningProfile profile
    ) {
        // The cost depends on the policies of both ends, the step direction and the medium being
        // propagated.
        return AcousticCellPolicy.edgeCost(
            policy(from, mode, profile),
            policy(to, mode, profile),
            direction,
            medium
        );
    }
}
