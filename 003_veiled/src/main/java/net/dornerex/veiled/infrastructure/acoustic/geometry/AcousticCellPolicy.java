/*
 * Describes how sound crosses one grid cell: its medium (null means nothing carries), faces that
 * block, faces that only muffle, and a cost to enter. cell derives this from the grid type, the
 * portal descriptor and its runtime state, the listening profile and the mode. edgeCost then
 * combines the policies of two neighbouring cells into a step cost or IMPASSABLE.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.dornerex.veiled.infrastructure.acoustic.runtime.PortalRuntimeState;
import net.minecraft.core.Direction;

public record AcousticCellPolicy(
        AcousticMedium medium,
        FaceMask impassableFaces,
        FaceMask mufflingFaces,
        int entryPenalty
) {
    public static AcousticCellPolicy cell(
            final AcousticTopology topology,
            final int index,
            final PortalDescriptor portal,
            final PortalRuntimeState state,
            final AcousticMode mode,
            final AcousticListeningProfile profile
    ) {
        // A negative index is what AcousticGrid.index returns outside the grid, so such a cell is
        // fully blocked and has no medium.
        if (index < 0) {
            return new AcousticCellPolicy(null, FaceMask.ALL, FaceMask.NONE, 0);
        }
        final var type = topology.grid().typeAt(index);
        // The penalty is 0 only for a non-border cell with no portal or a trapdoor portal.
        // Otherwise it is 5, so entering a door cell costs 1 + 5 = 6.
        final var penalty = type != AcousticCellType.ROOM_BORDER
                && (portal == null || portal.kind() == PortalKind.TRAPDOOR)
                ? 0 : AcousticConstants.ROOM_BORDER_PENALTY;
        // A profile that requires the same night room in NIGHT mode ignores the cell type and
        // takes medium and blocked faces from the published geometry, with no muffling.
        if (profile.requiresSameNightRoom() && mode == AcousticMode.NIGHT) {
            return new AcousticCellPolicy(
                    topology.publishedGeometry().mediumAt(index),
                    topology.publishedGeometry().blockedFacesAt(index),
                    FaceMask.NONE,
                    penalty
            );
        }
        return switch (type) {
            case AIR, ROOM_BORDER -> new AcousticCellPolicy(
                    AcousticMedium.AIR, FaceMask.NONE, FaceMask.NONE, penalty
            );
            case WATER -> new AcousticCellPolicy(
                    AcousticMedium.WATER, FaceMask.NONE, FaceMask.NONE, penalty
            );
            case PORTAL -> portal(portal, state, profile, penalty);
            case SOLID -> new AcousticCellPolicy(
                    null, FaceMask.ALL, FaceMask.NONE, penalty
            );
        };
    }

    private static AcousticCellPolicy portal(
            final PortalDescriptor portal,
            final PortalRuntimeState state,
            final AcousticListeningProfile profile,
            final int penalty
    ) {
        // Without a descriptor, or with missing or invalid runtime state, the portal acts like a
        // solid cell but keeps its penalty.
        if (portal == null || state == null || !state.valid()) {
            return new AcousticCellPolicy(null, FaceMask.ALL, FaceMask.NONE, penalty);
        }

        final var faces = state.blockedFaces();
        // For profiles that cannot pass through panels, the runtime blocked faces are impassable.
        // A fully blocked portal also loses its medium.
        if (!profile.transmitsThroughPortalPanels()) {
            return faces.equals(FaceMask.ALL)
                    ? new AcousticCellPolicy(null, FaceMask.ALL, FaceMask.NONE, penalty)
                    : new AcousticCellPolicy(state.medium(), faces,
                    FaceMask.NONE, penalty);
        }

        if (portal.kind() == PortalKind.FENCE_GATE && faces.equals(FaceMask.ALL)) {
            // A closed fence gate muffles along its reference axis and blocks the rest.
            var impassable = 0;
            var muffling = 0;
            for (final var direction : Direction.values()) {
                // Direction 3D data values run 0 to 5. With a NORTH reference face (Z axis), NORTH
                // and SOUTH give muffling 0b001100 = 12 and the other four give impassable
                // 0b110011 = 51.
                final var bit = 1 << direction.get3DDataValue();
                if (direction.getAxis() == portal.referenceFace().getAxis()) {
                    muffling |= bit;
                } else {
                    impassable |= bit;
                }
            }
            return new AcousticCellPolicy(
                    state.medium(),
                    new FaceMask(impassable),
                    new FaceMask(muffling),
                    penalty
            );
        }

        // Otherwise the runtime blocked faces only muffle and nothing is impassable.
        return new AcousticCellPolicy(
                state.medium(), FaceMask.NONE, faces, penalty
        );
    }

    public static int edgeCost(
            final AcousticCellPolicy from,
            final AcousticCellPolicy to,
            final Direction direction,
            final AcousticMedium medium
    ) {
        // Both cells must carry the requested medium, the source must not block the leaving face,
        // and the target must not block the face it is entered through. Muffling faces do not
        // change the cost here.
        if (from.medium != medium || to.medium != medium
                || from.impassableFaces.blocks(direction)
                || to.impassableFaces.blocks(direction.getOpposite())) {
            return AcousticConstants.IMPASSABLE;
        }
        // For example, moving from an air cell into a door portal in air costs 1 + 5 = 6.
        return AcousticConstants.STEP_COST + to.entryPenalty;
    }
}
