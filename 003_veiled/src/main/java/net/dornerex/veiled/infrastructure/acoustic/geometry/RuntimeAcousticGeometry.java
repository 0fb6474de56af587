/*
 * Rebuilds an acoustic topology after block changes by reclassifying each changed position into a
 * copy of the current grid and portal list, then applying the result to the original topology
 * through withRuntimeGeometry.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticClassifier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class RuntimeAcousticGeometry {

  private RuntimeAcousticGeometry() {}

  public static AcousticTopology refresh(AcousticTopology original, AcousticTopology current, Set<BlockPos> changes, Function<BlockPos, BlockState> stateAt) {
    // Working on copies leaves the current topology unchanged.
    var grid = current.grid().mutableCopy();
    var portals = new ArrayList<>(current.portals());
    var classifier = new AcousticClassifier();
    for (var pos : changes) {
      var state = stateAt.apply(pos);
      var type = classifier.classify(state);
      grid.set(grid.index(pos), type);
      // Any portal recorded at the position is dropped first, so a re-captured portal replaces it
      // and a cell that stopped being a portal loses its entry.
      portals.removeIf(portal -> portal.position().equals(pos));
      if (type == AcousticCellType.PORTAL) portals.add(PortalDescriptor.capture(pos, state));
    }
    // The new grid and portals go onto the original topology, not onto current.
    return original.withRuntimeGeometry(grid, portals);
  }
}
