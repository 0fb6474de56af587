/*
 * Searches for a walkable route from a world position to a target region with A* over half-block
 * steps. It asks a WalkabilityEvaluator for standing points and for walk or jump passages between
 * them. find starts at the landing nearest the origin and expands candidates in order of cost plus
 * a straight-line estimate. It stops when a popped point lies inside the region's target, the
 * queue empties, or the visit budget runs out. Parent links record each accepted passage, and
 * route follows them back from the goal to build the waypoint and traversal lists.
 */
package net.dornerex.veiled.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;

import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.world.phys.Vec3;

public final class AStarPathfinder {
  private static final double STEP = 0.5;

  private final NavigationSettings settings;

  public AStarPathfinder(NavigationSettings settings) {
    this.settings = settings;
  }

  public NavigationRoute find(WalkabilityEvaluator evaluator, Vec3 origin, PositionRegion destination) {
    // Standing points are probed from three blocks below the origin to 0.6 above it; if there are
    // none, there is nothing to start from.
    var starts = evaluator.landings(origin.x, origin.z, origin.y - 3.0, origin.y + 0.6);
    if (starts.isEmpty()) {
      return NavigationRoute.EMPTY;
    }

    var start = starts.stream()
      .min(Comparator.comparingDouble(origin::distanceToSqr))
      .orElseThrow();
    var open = new PriorityQueue<>(Comparator.comparingDouble(Candidate::estimate));
    var scores = new HashMap<Vec3, Double>();
    var parents = new HashMap<Vec3, Link>();
    var closed = new HashSet<Vec3>();

    scores.put(start, 0.0);
    open.add(new Candidate(start, 0.0, heuristic(start, destination)));

    var visited = 0;

    // visited also counts entries skipped as already closed, so maxVisitedNodes bounds queue pops,
    // not distinct points; reaching it returns EMPTY.
    while (!open.isEmpty() && visited++ < settings.maxVisitedNodes()) {
      var current = open.remove();
      var position = current.point();

      // One point can be queued several times after its score improves; only the first and
      // cheapest pop is expanded.
      if (!closed.add(position)) {
        continue;
      }

      if (destination.target().contains(position.x, position.y, position.z)) {
        return route(position, parents);
      }

      var neighbors = new ArrayList<Vec3>();

      // Each axis direction is probed at 0.5, 1.0 and 1.5 blocks, so one step can cover up to
      // three half-block cells; probes more than searchRadius from the origin on either axis are
      // dropped.
      for (var direction : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
        for (var distance = 1; distance <= 3; distance++) {
          var x = position.x + direction[0] * STEP * distance;
          var z = position.z + direction[1] * STEP * distance;

          if (Math.abs(x - origin.x) > settings.searchRadius()
            || Math.abs(z - origin.z) > settings.searchRadius()) {
            continue;
          }

          neighbors.addAll(evaluator.landings(x, z, position.y - 3.0, position.y + 1.25));
        }
      }

      // Within 1.5 blocks horizontally of the destination centre, the centre column itself is
      // probed, so the search can land on it even when it is off the half-block lattice.
      if (Math.hypot(position.x - destination.x(), position.z - destination.z()) <= STEP * 3.0) {
        neighbors.addAll(evaluator.landings(
          destination.x(),
          destination.z(),
          position.y - 3.0,
          position.y + 1.25
        ));
      }

      for (var neighbor : neighbors) {
        if (closed.contains(neighbor)
          || Math.abs(neighbor.y - origin.y) > settings.verticalRange()
          || Math.abs(neighbor.x - origin.x) > settings.searchRadius()
          || Math.abs(neighbor.z - origin.z) > settings.searchRadius()) {
          continue;
        }

        var walk = evaluator.walk(position, neighbor);
        // A walk is tried first, and a jump is requested only when no walk passage exists; an
        // empty passage means the neighbor cannot be reached from here.
        var traversal = walk.isPresent() ? TraversalType.WALK : TraversalType.JUMP;
        var passage = walk.or(() -> evaluator.jump(position, neighbor)).orElse(List.of());

        if (passage.isEmpty()) {
          continue;
        }

        // Cost is the 3D distance plus half of any climb; for example, moving 1.0 across and 1.0
        // up costs about 1.414 + 0.5 = 1.914.
        var candidateScore = current.cost()
          + position.distanceTo(neighbor)
          + Math.max(0.0, neighbor.y - position.y) * 0.5;

        if (candidateScore >= scores.getOrDefault(neighbor, Double.POSITIVE_INFINITY)) {
          continue;
        }

        scores.put(neighbor, candidateScore);
        parents.put(neighbor, new Link(position, passage, traversal));
        open.add(new Candidate(neighbor, candidateScore, candidateScore + heuristic(neighbor, destination)));
      }
    }

    return NavigationRoute.EMPTY;
  }

  /**
   * Horizontal distance to the region centre minus its radius, floored at zero; for example, 5
   * blocks away with radius 2 gives 3.
   */
  private double heuristic(Vec3 position, PositionRegion destination) {
    return Math.max(
      0.0,
      Math.hypot(position.x - destination.x(), position.z - destination.z()) - destination.radius()
    );
  }

  /**
   * The start is the only point without a parent, so the loop ends there and current holds it as
   * the first waypoint. segments[i] labels the traversal that reaches waypoints[i + 1], so
   * segments is one shorter than waypoints.
   */
  private NavigationRoute route(Vec3 goal, Map<Vec3, Link> parents) {
    var links = new ArrayList<Link>();
    var current = goal;

    while (parents.containsKey(current)) {
      var link = parents.get(current);
      links.add(link);
      current = link.previous();
    }

    Collections.reverse(links);

    var waypoints = new ArrayList<Vec3>();
    var segments = new ArrayList<TraversalType>();

    waypoints.add(current);

    for (var link : links) {
      waypoints.addAll(link.passage());
      segments.addAll(Collections.nCopies(link.passage().size(), link.traversal()));
    }

    if (waypoints.size() > 4096) {
      return NavigationRoute.EMPTY;
    }

    return new NavigationRoute(waypoints, segments);
  }

  private record Candidate(Vec3 point, double cost, double estimate) {
  }

  private record Link(Vec3 previous, List<Vec3> passage, TraversalType traversal) {
  }
}
