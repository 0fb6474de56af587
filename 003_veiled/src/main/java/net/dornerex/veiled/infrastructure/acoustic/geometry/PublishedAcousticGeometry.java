/*
 * Tells, for a grid and a set of portals, which medium fills each cell and which faces block
 * sound, and from these whether sound may cross between neighbouring cells. The constructor
 * requires each portal to sit on a PORTAL cell and appear only once. With includeDoorways false,
 * door and gate cells get no medium and act as walls. validateRooms rebuilds rooms from this
 * geometry and checks that a given index groups cells the same way, allowing different numbering.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PublishedAcousticGeometry {
  private final AcousticGrid grid;
  private final Map<Integer, PortalDescriptor> portalsByIndex;
  private final boolean includeDoorways;

  public PublishedAcousticGeometry(AcousticGrid grid, List<PortalDescriptor> portals) {
    this(grid, portals, true);
  }

  PublishedAcousticGeometry(AcousticGrid grid, List<PortalDescriptor> portals, boolean includeDoorways) {
    this(grid, portals, includeDoorways, () -> {});
  }

  PublishedAcousticGeometry(
      AcousticGrid grid,
      List<PortalDescriptor> portals,
      boolean includeDoorways,
      Runnable checkpoint
  ) {
    this.grid = grid;
    this.includeDoorways = includeDoorways;
    Map<Integer, PortalDescriptor> lookup = new HashMap<>();
    for (PortalDescriptor portal : portals) {
      checkpoint.run();
      int index = grid.index(portal.position());
      // A negative index means the position lies outside the grid.
      if (index < 0 || grid.typeAt(index) != AcousticCellType.PORTAL)
        throw new IllegalArgumentException("Invalid acoustic portal at " + portal.position());
      if (lookup.putIfAbsent(index, portal) != null)
        throw new IllegalArgumentException("Duplicate acoustic portal at " + portal.position());
    }
    portalsByIndex = Map.copyOf(lookup);
  }

  AcousticGrid grid() {
    return grid;
  }

  public AcousticMedium mediumAt(int index) {
    if (index < 0 || index >= grid.cellCount()) return null;
    return switch (grid.typeAt(index)) {
      case AIR -> AcousticMedium.AIR;
      case WATER -> AcousticMedium.WATER;
      case PORTAL -> {
        PortalDescriptor portal = portalsByIndex.get(index);
        // The && binds before the ||, so the result is null when there is no descriptor or when a
        // non-trapdoor portal is excluded.
        yield portal == null || !includeDoorways && portal.kind() != PortalKind.TRAPDOOR ? null : portal.medium();
      }
      default -> null;
    };
  }

  public FaceMask blockedFacesAt(int index) {
    // A cell with no medium blocks every face.
    if (mediumAt(index) == null) return FaceMask.ALL;
    PortalDescriptor portal = portalsByIndex.get(index);
    // Decorative portals let sound through every face.
    if (portal != null && portal.decorative()) return FaceMask.NONE;
    if (portal != null && portal.kind() == PortalKind.DOOR) {
      // A door blocks every face except the one opposite its closed panel and the one toward its
      // other half. A lower half with a NORTH panel is open only SOUTH and UP.
      Direction otherHalf = portal.doorHalf() == DoubleBlockHalf.UPPER ? Direction.DOWN : Direction.UP;
      int allowed = FaceMask.blocking(portal.closedPanelFace().getOpposite()).bits()
              | FaceMask.blocking(otherHalf).bits();
      return new FaceMask(FaceMask.ALL.bits() & ~allowed);
    }
    // Gates and trapdoors block only their reference face.
    return portal != null ? FaceMask.blocking(portal.referenceFace()) : FaceMask.NONE;
  }

  public boolean canCross(int from, int to, Direction direction) {
    AcousticMedium source = mediumAt(from);
    // Crossing needs the same medium on both sides and neither cell blocking the shared face, so
    // AIR to WATER is always refused.
    return source != null && source == mediumAt(to)
            && !blockedFacesAt(from).blocks(direction)
            && !blockedFacesAt(to).blocks(direction.getOpposite());
  }

  public void validateRooms(NightRoomIndex rooms) {
    validateRooms(rooms, () -> {});
  }

  void validateRooms(NightRoomIndex rooms, Runnable checkpoint) {
    NightRoomIndex expected = NightRoomIndexBuilder.buildAll(grid, this, checkpoint);
    Map<Integer, Integer> forward = new HashMap<>();
    Map<Integer, Integer> reverse = new HashMap<>();
    for (int i = 0; i < grid.cellCount(); i++) {
      // The checkpoint runs at every cell index that is a multiple of 4096.
      if ((i & 4095) == 0) checkpoint.run();
      int actual = rooms.roomAtIndex(i);
      int rebuilt = expected.roomAtIndex(i);
      // Both indexes must agree on whether each cell belongs to any room.
      if ((actual == -1) != (rebuilt == -1))
        throw new IllegalArgumentException("Night room membership disagrees with published geometry");
      if (actual == -1) continue;
      // The forward and reverse maps must stay one-to-one, so room ids may be numbered differently
      // but must group exactly the same cells.
      Integer oldActual = forward.putIfAbsent(rebuilt, actual);
      Integer oldRebuilt = reverse.putIfAbsent(actual, rebuilt);
      if ((oldActual != null && oldActual != actual) || (oldRebuilt != null && oldRebuilt != rebuilt))
        throw new IllegalArgumentException("Night room connectivity disagrees with published geometry");
    }
  }
}
