/*
 * Two editor aids built on a topology's grid and night-room index: one derives vertical play
 * bounds from occupied cells in the play area, the other shows one room's boundary faces as dust
 * particles sent only to the requesting player's connection.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellType;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerPlayer;

/** Editor helpers derived from an acoustic topology. */
public final class AcousticEditorTools {

  private AcousticEditorTools() {}

  /**
   * Fits vertical bounds around the non-air, non-water cells inside the play area, padded by ten
   * blocks and widened to cover the map's required positions.
   */
  public static VerticalPlayBounds fitVerticalBounds(
      MapDefinition map, AcousticTopology topology) {
    var grid = topology.grid();
    // These sentinels survive only when no cell qualifies, in which case just the required bounds
    // are returned.
    int lowest = Integer.MAX_VALUE;
    int highest = Integer.MIN_VALUE;
    // Every grid cell is visited; the play area tests only x and z, so cells at any height count.
    for (int index = 0; index < grid.cellCount(); index++) {
      if (!map.playArea().contains(grid.xAt(index), grid.zAt(index))) continue;
      var type = grid.typeAt(index);
      // Portals, solids and room borders all count as occupied. If occupied cells span y 40 to 70,
      // the bounds become 30 to 80 united with the required bounds.
      if (type == AcousticCellType.AIR || type == AcousticCellType.WATER) continue;
      lowest = Math.min(lowest, grid.yAt(index));
      highest = Math.max(highest, grid.yAt(index));
    }
    var required =
        VerticalPlayBounds.aroundPositions(
            map.daySpawn(), map.meetingArea(), map.playerSlots(), map.executionPositions());
    return lowest == Integer.MAX_VALUE
        ? required
        : new VerticalPlayBounds(lowest - 10, highest + 10).union(required);
  }

  /**
   * Sends the boundary faces of the room at {@code selectedPosition} within twelve blocks of it to
   * the player as dust particles, at most 2048, and returns how many were sent.
   */
  public static int showRoom(
      ServerPlayer player, AcousticTopology topology, BlockPos selectedPosition) {
    var grid = topology.grid();
    var rooms = topology.nightRooms();
    int selectedRoom = rooms.roomAtIndex(grid.index(selectedPosition));
    // A room index of -1 means the position belongs to no night room.
    if (selectedRoom == -1) {
      throw new IllegalStateException("There is no night room at your position.");
    }
    int rendered = 0;
    // Visits a 25 by 25 by 25 cube in y, z, x order and checks up to six faces per cell.
    for (int y = selectedPosition.getY() - 12; y <= selectedPosition.getY() + 12; y++)
      for (int z = selectedPosition.getZ() - 12; z <= selectedPosition.getZ() + 12; z++)
        for (int x = selectedPosition.getX() - 12; x <= selectedPosition.getX() + 12; x++) {
          int source = grid.index(x, y, z);
          if (rooms.roomAtIndex(source) != selectedRoom) continue;
          for (var direction : Direction.values()) {
            int target = grid.neighbor(source, direction);
            // A face is drawn unless the neighbour is in the same room and the geometry allows
            // crossing into it.
            if (rooms.roomAtIndex(target) == selectedRoom
                && topology.publishedGeometry().canCross(source, target, direction)) {
              continue;
            }
            int color;
            // Purple marks a vertical face whose neighbour index is negative, orange a border,
            // green a portal on either side, blue anything else.
            if (target < 0 && direction.getAxis() == Direction.Axis.Y) {
              color = 0xAA55FF;
            } else if (grid.typeAt(source) == AcousticCellType.PORTAL) {
              color = 0x55FF55;
            } else color = switch (grid.typeAt(target)) {
              case ROOM_BORDER -> 0xFFAA00;
              case PORTAL -> 0x55FF55;
              default -> 0x55AAFF;
            };
            // The particle sits at the face centre: the cell centre plus half a step along the
            // direction, so the up face of cell (3, 64, 5) is drawn at (3.5, 65.0, 5.5), as a
            // single particle with no spread or speed.
            player.connection.send(
                new ClientboundLevelParticlesPacket(
                    new DustParticleOptions(color, 1),
                    true,
                    false,
                    x + 0.5 + direction.getStepX() * 0.5,
                    y + 0.5 + direction.getStepY() * 0.5,
                    z + 0.5 + direction.getStepZ() * 0.5,
                    0,
                    0,
                    0,
                    0,
                    1));
            // The cap returns mid-scan, so with more than 2048 faces those in lower y layers are
            // shown first.
            if (++rendered >= 2048) return rendered;
          }
        }
    return rendered;
  }
}
