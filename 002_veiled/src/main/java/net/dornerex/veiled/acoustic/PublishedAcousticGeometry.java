/*
 * Answers, for each cell index of an acoustic grid, which medium the cell carries and which faces
 * it blocks, combining grid cell types with portal descriptors. From these two answers canCross
 * decides whether sound may pass between neighbouring cells. validateRooms checks a stored room
 * index against one rebuilt from this geometry. When doorways are excluded, door and gate cells
 * act as walls.
 */
package net.dornerex.veiled.acoustic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PublishedAcousticGeometry {
    private final AcousticGrid grid;
    private final Map<Integer, PortalDescriptor> portalsByIndex;
    private final boolean includeDoorways;

    public PublishedAcousticGeometry(final AcousticGrid grid, final List<PortalDescriptor> portals) {
        this(grid, portals, true);
    }

    PublishedAcousticGeometry(
            final AcousticGrid grid, final List<PortalDescriptor> portals,
            final boolean includeDoorways) {
        this.grid = grid;
        this.includeDoorways = includeDoorways;
        final var byIndex = new HashMap<Integer, PortalDescriptor>();
        for (final var portal : portals) {
            // Each descriptor must sit on an in-grid PORTAL cell, and no two may share a cell.
            final int index = grid.index(portal.position());
            if (index < 0 || grid.typeAt(index) != AcousticCellType.PORTAL) {
                throw new IllegalArgumentException("Invalid acoustic portal at " + portal.position());
            }
            if (byIndex.putIfAbsent(index, portal) != null) {
                throw new IllegalArgumentException("Duplicate acoustic portal at " + portal.position());
            }
        }
        this.portalsByIndex = Map.copyOf(byIndex);
    }

    public AcousticMedium mediumAt(final int index) {
        if (index < 0 || index >= grid.cellCount()) return null;
        return switch (grid.typeAt(index)) {
            case AIR -> AcousticMedium.AIR;
            case WATER -> AcousticMedium.WATER;
            case PORTAL -> {
                final var portal = portalsByIndex.get(index);
                // A PORTAL cell without a descriptor is impassable, and when doorways are excluded
                // only trapdoors keep their medium.
                yield portal == null || !includeDoorways
                        && portal.kind() != PortalKind.TRAPDOOR
                        ? null : portal.medium();
            }
            default -> null;
        };
    }

    public FaceMask blockedFacesAt(final int index) {
        if (mediumAt(index) == null) return FaceMask.ALL;
        final var portal = portalsByIndex.get(index);
        // Decorative portals block nothing, so their cell joins its surroundings like open air.
        if (portal != null && portal.decorative()) return FaceMask.NONE;
        // A door cell opens only towards its interior, opposite its face, and towards its other
        // half. Example: a lower half facing NORTH passes SOUTH and UP and blocks the other four
        // faces.
        if (portal != null && portal.kind() == PortalKind.DOOR) {
            final var otherHalf = portal.doorHalf() == DoubleBlockHalf.UPPER
                    ? Direction.DOWN : Direction.UP;
            final int allowed = FaceMask.blocking(portal.referenceFace().getOpposite()).bits()
                    | FaceMask.blocking(otherHalf).bits();
            return new FaceMask(FaceMask.ALL.bits() & ~allowed);
        }
        // Gates and trapdoors block only their face; plain air or water cells block nothing.
        return portal == null ? FaceMask.NONE : FaceMask.blocking(portal.referenceFace());
    }

    public boolean canCross(final int from, final int to, final Direction direction) {
        final var medium = mediumAt(from);
        // Crossing needs the same non-null medium on both sides, so air never connects to water,
        // and neither cell may block the shared face as seen from its own side.
        return medium != null && medium == mediumAt(to)
                && !blockedFacesAt(from).blocks(direction)
                && !blockedFacesAt(to).blocks(direction.getOpposite());
    }

    /**
     * Room ids may be numbered differently, so the forward and reverse maps only require a
     * one-to-one match between recomputed and stored ids; cells outside every room (-1) must agree
     * exactly.
     */
    public void validateRooms(final NightRoomIndex rooms) {
        final var expected = NightRoomIndexBuilder.buildAll(grid, this);
        final var forward = new HashMap<Integer, Integer>();
        final var reverse = new HashMap<Integer, Integer>();
        for (int index = 0; index < grid.cellCount(); index++) {
            final int actual = rooms.roomAtIndex(index);
            final int recomputed = expected.roomAtIndex(index);
            if ((actual == -1) != (recomputed == -1)) {
                throw new IllegalArgumentException("Night room membership disagrees with published geometry");
            }
            if (actual == -1) continue;
            final var oldActual = forward.putIfAbsent(recomputed, actual);
            final var oldRecomputed = reverse.putIfAbsent(actual, recomputed);
            if (oldActual != null && oldActual != actual || oldRecomputed != null && oldRecomputed != recomputed) {
                throw new IllegalArgumentException("Night room connectivity disagrees with published geometry");
            }
        }
    }
}
