/*
 * Gives, for each grid cell index, the medium sound travels through and the cost of one step
 * between neighbors, for the indexed pathfinder. NIGHT mode reads media and blocked faces from the
 * topology's published geometry. Other modes use the grid's cell types plus each portal's runtime
 * state, which is looked up once per portal in the constructor.
 */
package net.dornerex.veiled.acoustic;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.core.Direction;

public final class IndexedAcousticTraversal {
    private final AcousticTopology topology;
    private final Int2ObjectOpenHashMap<PortalRuntimeState> portals = new Int2ObjectOpenHashMap<>();
    private final IntOpenHashSet penalized = new IntOpenHashSet();

    public IndexedAcousticTraversal(AcousticTopology topology, PortalStateTracker states) {
        this.topology = topology;
        for (var portal : topology.portals()) {
            int index = topology.grid().index(portal.position());
            portals.put(index, states.stateAt(portal.position()));
            // Every portal except a trapdoor makes entering its cell cost extra.
            if (portal.kind() != PortalKind.TRAPDOOR) {
                penalized.add(index);
            }
        }
    }

    public AcousticMedium mediumAt(int index, AcousticMode mode) {
        if (index < 0) {
            return null;
        }
        if (mode == AcousticMode.NIGHT) {
            return topology.publishedGeometry().mediumAt(index);
        }
        AcousticMedium medium = switch (topology.grid().typeAt(index)) {
            case AIR, ROOM_BORDER -> AcousticMedium.AIR;
            case WATER -> AcousticMedium.WATER;
            case PORTAL -> {
                PortalRuntimeState state = portals.get(index);
                // A portal cell carries sound only when its state is valid and at least one face
                // is open.
                yield state != null && state.valid() && !state.blockedFaces().equals(FaceMask.ALL)
                        ? state.medium() : null;
            }
            default -> null;
        };
        return medium;
    }

    private FaceMask blockedFaces(int index, AcousticMode mode) {
        if (mode == AcousticMode.NIGHT) {
            return topology.publishedGeometry().blockedFacesAt(index);
        }
        // A non-null medium on a portal cell implies a stored state, so the lookup below finds
        // one.
        if (mediumAt(index, mode) == null) {
            return FaceMask.ALL;
        }
        return topology.grid().typeAt(index) == AcousticCellType.PORTAL
                ? portals.get(index).blockedFaces()
                : FaceMask.NONE;
    }

    public int traversalCost(int from, int to, Direction direction, AcousticMedium medium,
                             AcousticMode mode) {
        // Both cells must have the requested medium, and neither side of the shared face may be
        // blocked. For example, stepping EAST into a door whose mask blocks WEST returns
        // Integer.MAX_VALUE.
        if (mediumAt(from, mode) != medium || mediumAt(to, mode) != medium
                || blockedFaces(from, mode).blocks(direction)
                || blockedFaces(to, mode).blocks(direction.getOpposite())) {
            return Integer.MAX_VALUE;
        }
        boolean coarsePortal = topology.grid().typeAt(to) == AcousticCellType.ROOM_BORDER
                || penalized.contains(to);
        // Entering a room border or a non-trapdoor portal costs 6; any other step costs 1.
        return 1 + (coarsePortal ? 5 : 0);
    }
}
