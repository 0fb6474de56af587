/*
 * Samples block states in a box around a centre block (x and z from -3 to +3, y from -2 to +4) on
 * each update. It turns them into obstacle boxes and notes which cells differ from the previous
 * update. Graph edges starting at nodes within 7 blocks of the centre are then re-judged against
 * those boxes, but only when they fit inside the sampled volume. The snapshot and the per-edge
 * verdicts persist between calls, so the returned map holds only edges whose blocked verdict is
 * new or has flipped.
 */
package net.dornerex.veiled.client.navigation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBlockPolicy;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationObstacles;
import net.dornerex.veiled.infrastructure.navigation.geometry.WalkabilityEvaluator;
import net.dornerex.veiled.infrastructure.navigation.geometry.WorldCollisionAdapter;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.PreparedNavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/// Tick-thread bridge from block changes to verified temporary graph edge changes.
final class ClientNavigationObstacleTracker {
  /**
   * edgeChanges maps an edge to its new blocked verdict and contains changes only.
   */
  record Update(NavigationObstacles obstacles, Map<NavigationEdge, Boolean> edgeChanges) {}

  /**
   * Block states from the last update that completed, keyed by packed position.
   */
  private final Long2ObjectOpenHashMap<BlockState> previous = new Long2ObjectOpenHashMap<>();
  /**
   * Identity keys mean an edge matches only the same edge object from the graph.
   */
  private final Map<NavigationEdge, Boolean> blocked = new IdentityHashMap<>();

  Update update(
      final ClientLevel level,
      final BlockPos center,
      final PreparedNavigationGraph prepared) {
    final long started = ClientDiagnostics.start();
    var sampledCells = 0L;
    try {
      final NavigationGraph graph = prepared.graph();
      // Holds the states sampled in this call; climbable reads from it, and it becomes previous at
      // the end.
      final Long2ObjectOpenHashMap<BlockState> current = new Long2ObjectOpenHashMap<>();
      final var obstacles = new ArrayList<AABB>();
      final var changed = new HashSet<Long>();
      // Both corners are inclusive, giving at most 7 × 7 × 7 = 343 cells.
      for (final BlockPos pos :
          BlockPos.betweenClosed(
              center.offset(-3, -2, -3), center.offset(3, 4, 3))) {
        // Cells in unloaded chunks are neither sampled nor stored, so once their chunk loads they
        // count as changed.
        if (!level.hasChunk(
            net.minecraft.core.SectionPos.blockToSectionCoord(pos.getX()),
            net.minecraft.core.SectionPos.blockToSectionCoord(pos.getZ()))) {
          continue;
        }
        var state = level.getBlockState(pos);
        sampledCells++;
        current.put(pos.asLong(), state);
        // A cell absent from previous counts as changed, so the first update marks every sampled
        // cell.
        if (!previous.containsKey(pos.asLong()) || !Objects.equals(previous.get(pos.asLong()), state)) {
          changed.add(pos.asLong());
        }
        final var kind = NavigationBlockPolicy.classify(level, pos, state);
        // Air, carpet and ladder cells add no collision boxes.
        if (kind == NavigationBlockPolicy.Kind.AIR
            || kind == NavigationBlockPolicy.Kind.CARPET
            || kind == NavigationBlockPolicy.Kind.LADDER) continue;
        if (kind == NavigationBlockPolicy.Kind.HAZARD) {
          // A hazard blocks its whole cell whatever its actual shape.
          obstacles.add(new AABB(pos));
          continue;
        }
        // Doors and wooden trapdoors are treated as open when collecting collision boxes.
        if (kind == NavigationBlockPolicy.Kind.DOOR) state = state.setValue(DoorBlock.OPEN, true);
        if (kind == NavigationBlockPolicy.Kind.TRAPDOOR && state.is(BlockTags.WOODEN_TRAPDOORS)) {
          state = state.setValue(TrapDoorBlock.OPEN, true);
        }
        for (final var shape : state.getCollisionShape(level, pos, CollisionContext.empty()).toAabbs()) {
          obstacles.add(shape.move(pos));
        }
      }
      final Set<NavigationEdge> candidates = Collections.newSetFromMap(new IdentityHashMap<>());
      final Vec3 centerPosition = Vec3.atCenterOf(center);
      // Every outgoing edge of each nearby node is considered.
      for (final int node : prepared.spatialIndex().within(graph, centerPosition, 7.0D)) {
        for (final NavigationEdge edge : graph.adjacency().get(node)) {
          if (!insideObservedVolume(level, graph, edge, center)) {
            // An edge outside the volume loses its verdict and is judged anew on return.
            blocked.remove(edge);
            continue;
          }
          // An edge with an earlier verdict is re-judged only if some changed cell meets its
          // passage bounds; an edge without a verdict is always a candidate.
          if (blocked.containsKey(edge)
              && changed.stream().noneMatch(key -> intersects(edge, graph, BlockPos.of(key)))) continue;
          candidates.add(edge);
        }
      }
      final var overlay = new NavigationObstacles(obstacles);
      final var evaluator = new WalkabilityEvaluator(
          new WorldCollisionAdapter() {
            @Override
            public boolean loaded(final AABB bounds) {
              return true;
            }

            @Override
            public List<AABB> collisions(final AABB bounds) {
              return overlay.boxes().stream().filter(box -> box.intersects(bounds)).toList();
            }

            @Override
            public boolean climbable(final Vec3 feet) {
              // The cell range runs from just below the feet to the feet, so feet exactly on a
              // boundary also check the block beneath. For example, y = 64.0 checks cells 63 and
              // 64. Unsampled cells are never climbable.
              for (final BlockPos pos :
                  BlockPos.betweenClosed(
                      BlockPos.containing(feet.x - 1.0E-5D, feet.y - 1.0E-5D, feet.z - 1.0E-5D),
                      BlockPos.containing(feet))) {
                final BlockState state = current.get(pos.asLong());
                if (state != null
                    && NavigationBlockPolicy.climbable(
                        state, current.get(pos.below().asLong()))) {
                  return true;
                }
              }
              return false;
            }
          },
          .6D,
          1.8D);
      final var updates = new IdentityHashMap<NavigationEdge, Boolean>();
      for (final NavigationEdge edge : candidates) {
        final Vec3 from = graph.nodes().get(edge.from()).position();
        // An edge is blocked if the overlay rejects its passage from the start node. A climb edge
        // must also have every consecutive segment, starting from that node, pass climbSegment.
        var nextBlocked = !overlay.allows(from, edge.passage());
        if (!nextBlocked && edge.traversal() == TraversalType.CLIMB) {
          var previousPoint = from;
          for (final var point : edge.passage()) {
            if (!evaluator.climbSegment(previousPoint, point)) {
              nextBlocked = true;
              break;
            }
            previousPoint = point;
          }
        }
        final var old = blocked.put(edge, nextBlocked);
        // A first verdict is always reported because old is null.
        if (old == null || old != nextBlocked) updates.put(edge, nextBlocked);
      }
      // The snapshot is replaced only after every edge has been judged, so an exception leaves the
      // previous snapshot intact.
      previous.clear();
      previous.putAll(current);
      return new Update(overlay, java.util.Collections.unmodifiableMap(updates));
    } finally {
      ClientDiagnostics.finish(DiagnosticStage.NAVIGATION_OBSTACLES, started, sampledCells);
    }
  }

  private static boolean insideObservedVolume(
      final ClientLevel level,
      final NavigationGraph graph,
      final NavigationEdge edge,
      final BlockPos center) {
    // The bounds cover the start node and every passage point.
    var minX = graph.nodes().get(edge.from()).position().x;
    var maxX = minX;
    var minY = graph.nodes().get(edge.from()).position().y;
    var maxY = minY;
    var minZ = graph.nodes().get(edge.from()).position().z;
    var maxZ = minZ;
    for (final var point : edge.passage()) {
      minX = Math.min(minX, point.x);
      maxX = Math.max(maxX, point.x);
      minY = Math.min(minY, point.y);
      maxY = Math.max(maxY, point.y);
      minZ = Math.min(minZ, point.z);
      maxZ = Math.max(maxZ, point.z);
    }
    // The body, padded 0.3 sideways and 1.8 upward, must fit inside the sampled cells. With centre
    // x = 10 the limit is 14, so a passage reaching x = 13.7 fits (13.7 + 0.3 = 14.0) but one
    // reaching 13.8 does not.
    if (minX - .3D < center.getX() - 3
        || maxX + .3D > center.getX() + 4
        || minZ - .3D < center.getZ() - 3
        || maxZ + .3D > center.getZ() + 4
        || minY < center.getY() - 2
        || maxY + 1.8D > center.getY() + 5) return false;
    final var minChunkX = net.minecraft.core.SectionPos.blockToSectionCoord(
        Math.floor(minX - .3D));
    final var maxChunkX = net.minecraft.core.SectionPos.blockToSectionCoord(
        Math.floor(maxX + .3D));
    final var minChunkZ = net.minecraft.core.SectionPos.blockToSectionCoord(
        Math.floor(minZ - .3D));
    final var maxChunkZ = net.minecraft.core.SectionPos.blockToSectionCoord(
        Math.floor(maxZ + .3D));
    // Every chunk under the padded horizontal bounds must be loaded, or the edge counts as
    // outside.
    for (var chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      for (var chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        if (!level.hasChunk(chunkX, chunkZ)) return false;
      }
    }
    return true;
  }

  private static boolean intersects(
      final NavigationEdge edge, final NavigationGraph graph, final BlockPos pos) {
    // Inflating the cell by the body size on every side, then testing overlap with the passage
    // bounding box, catches any change that could touch a body moving along the edge.
    final var bounds = new AABB(pos).inflate(.3D, 1.8D, .3D);
    final Vec3 from = graph.nodes().get(edge.from()).position();
    var passageBounds = new AABB(from, from);
    for (final var point : edge.passage()) {
      passageBounds = passageBounds.minmax(new AABB(point, point));
    }
    return bounds.intersects(passageBounds);
  }
}
