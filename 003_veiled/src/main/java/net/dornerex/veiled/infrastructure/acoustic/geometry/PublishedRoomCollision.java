/*
 * Keeps a body that sits wholly inside one night room from leaving it by sweeping the body's box
 * along its movement and finding the earliest fraction of that movement at which it meets a
 * barrier. Barriers are whole cells whose room differs from the resident room, and zero-thickness
 * faces between in-room cells that the published geometry says cannot be crossed. The inside test
 * reuses the same sweep with zero movement, so clip and accepts constrain only bodies that already
 * pass contains.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record PublishedRoomCollision(
    PublishedAcousticGeometry geometry, NightRoomIndex rooms, AcousticRoomId room) {
  /**
   * Upper bound on grid cells one sweep may visit; a larger swept box yields contact 0, so a
   * contained body is stopped outright and accepts returns false.
   */
  private static final int MAX_QUERY_CELLS = 4096;
  /**
   * Clearance in blocks, divided by the movement length in clip to turn it into a fraction of the
   * move; for a move of length 0.5 stopped at 0.4, the result is scaled by 0.4 minus 2.0E-7.
   */
  private static final double CONTACT_SKIN = 1.0E-7;

  public PublishedRoomCollision(AcousticTopology topology, AcousticRoomId room) {
    this(topology.publishedGeometry(), topology.nightRooms(), room);
  }

  /** Clips movement that leaves the resident room while preserving a contact skin. */
  public Vec3 clip(AABB body, Vec3 movement) {
    // A body outside the room, or too large to query, is not constrained at all.
    if (!contains(body)) return movement;
    double contact = firstContact(body, movement);
    // When contains holds and movement is zero, firstContact returns 1, so the division by the
    // zero length is never reached.
    return contact == 1.0 ? movement : movement.scale(Math.max(0, contact - CONTACT_SKIN / movement.length()));
  }

  /** Accepts any movement of a body outside the room, and movement that stays inside it otherwise. */
  public boolean accepts(AABB body, Vec3 movement) {
    return !contains(body) || firstContact(body, movement) == 1.0;
  }

  /** Whether the body lies wholly inside the room. */
  public boolean contains(AABB body) {
    return firstContact(body, Vec3.ZERO) == 1.0;
  }

  private double firstContact(AABB body, Vec3 movement) {
    AABB swept = body.expandTowards(movement);
    // nextDown keeps a maximum edge lying exactly on a block boundary from pulling in the next
    // cell; a maxX of 3.0 maps to cell 2, not 3.
    var min = net.minecraft.core.BlockPos.containing(swept.minX, swept.minY, swept.minZ);
    var max = net.minecraft.core.BlockPos.containing(
        Math.nextDown(swept.maxX), Math.nextDown(swept.maxY), Math.nextDown(swept.maxZ));
    // Extents are widened to long so the product below cannot overflow int.
    long width = (long) max.getX() - min.getX() + 1;
    long height = (long) max.getY() - min.getY() + 1;
    long depth = (long) max.getZ() - min.getZ() + 1;
    if (width > MAX_QUERY_CELLS
        || height > MAX_QUERY_CELLS
        || depth > MAX_QUERY_CELLS
        || width * height * depth > MAX_QUERY_CELLS) return 0;
    double first = 1;
    var grid = geometry.grid();
    for (var position : net.minecraft.core.BlockPos.betweenClosed(min, max)) {
      int x = position.getX(), y = position.getY(), z = position.getZ();
      int sourceIndex = grid.index(position);
      // A cell of any other room, or of no room, blocks as a full unit cube.
      if (rooms.roomAtIndex(sourceIndex) != room.value()) {
        first = Math.min(first, contact(body, movement, x, y, z, x + 1, y + 1, z + 1));
        continue;
      }
      // Only the east, up and south faces are tested, and only toward neighbours inside the swept
      // range; the west, down and north faces of a cell are covered by its in-range neighbour's
      // test.
      if (x < max.getX()
          && !geometry.canCross(sourceIndex, grid.index(position.east()), Direction.EAST))
        first = Math.min(first, contact(body, movement, x + 1, y, z, x + 1, y + 1, z + 1));
      if (y < max.getY()
          && !geometry.canCross(sourceIndex, grid.index(position.above()), Direction.UP))
        first = Math.min(first, contact(body, movement, x, y + 1, z, x + 1, y + 1, z + 1));
      if (z < max.getZ()
          && !geometry.canCross(
              sourceIndex, grid.index(position.south()), Direction.SOUTH))
        first = Math.min(first, contact(body, movement, x, y, z + 1, x + 1, y + 1, z + 1));
    }
    return first;
  }

  /**
   * Slab test of the swept body against one box: returns the fraction in [0, 1) at which they
   * first overlap, or 1 for no contact. For a body spanning x 0.2 to 0.8 moving +1 toward a face
   * at x 1 it enters at 0.2 and would leave at 0.8, so 0.2 is returned.
   */
  private static double contact(
      AABB body,
      Vec3 movement,
      double minX,
      double minY,
      double minZ,
      double maxX,
      double maxY,
      double maxZ) {
    double enter = Math.max(
        entry(body.minX, body.maxX, movement.x, minX, maxX),
        Math.max(entry(body.minY, body.maxY, movement.y, minY, maxY), entry(body.minZ, body.maxZ, movement.z, minZ, maxZ)));
    // Calling entry with the negated delta gives the negated exit time per axis, so -exit is the
    // earliest exit over all axes.
    double exit = Math.max(
        entry(body.minX, body.maxX, -movement.x, minX, maxX),
        Math.max(entry(body.minY, body.maxY, -movement.y, minY, maxY), entry(body.minZ, body.maxZ, -movement.z, minZ, maxZ)));
    double start = Math.max(0, enter);
    // The strict comparison lets a body touching a face move away from it: moving off leaves -exit
    // at 0, and 0 is not below 0.
    return start < Math.min(1, -exit) ? start : 1;
  }

  /**
   * Time at which the body's interval on one axis reaches the box; with no motion on that axis it
   * is negative infinity if the intervals strictly overlap and positive infinity otherwise, so
   * touching counts as apart.
   */
  private static double entry(double min, double max, double delta, double near, double far) {
    if (delta > 0) return (near - max) / delta;
    if (delta < 0) return (far - min) / delta;
    return max > near && min < far ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
  }
}
