/*
 * Finds a walkable route from a player's position to a destination region with A*. It samples
 * landing points in four axis directions at half-unit steps. The walkability evaluator supplies
 * landings, walks and jumps. Each accepted move stores a link to its predecessor, so the path can
 * be rebuilt once a point inside the target is dequeued. The search is bounded by the horizontal
 * radius, vertical range and visited-node limit from the settings. It returns an empty route when
 * no start exists, the bounds stop it, or the path exceeds 4096 points.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

import net.dornerex.veiled.infrastructure.navigation.geometry.WalkabilityEvaluator;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationSettings;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.world.phys.Vec3;

public final class AStarPathfinder {
  private static final double STEP = 0.5;

  private final NavigationSettings settings;

  private record Candidate(Vec3 point, double cost, double estimate) {
  }

  private record Link(Vec3 previous, List<Vec3> passage, TraversalType traversal) {
  }

  public AStarPathfinder(NavigationSettings settings) {
    this.settings = settings;
  }

  public NavigationRoute find(WalkabilityEvaluator evaluator, Vec3 origin, PositionRegion destination) {
    // The start is the landing nearest the origin, searched from 3 below to 0.6 above the origin
    // height.
    List<Vec3> starts = evaluator.landings(origin.x, origin.z, origin.y - 3, origin.y + 0.6);
    if (starts.isEmpty()) {
      return NavigationRoute.EMPTY;
    }

    Vec3 start = starts.stream()
      .min(Comparator.comparingDouble(origin::distanceToSqr))
      .orElseThrow();
    PriorityQueue<Candidate> open = new PriorityQueue<>(Comparator.comparingDouble(Candidate::estimate));
    Map<Vec3, Double> costs = new HashMap<>();
    Map<Vec3, Link> links = new HashMap<>();
    Set<Vec3> closed = new HashSet<>();
    costs.put(start, 0.0);
    open.add(new Candidate(start, 0.0, heuristic(start, destination)));
    int visited = 0;

    // visited counts every dequeue, including stale entries skipped below, so maxVisitedNodes
    // bounds total work.
    while (!open.isEmpty() && visited++ < settings.maxVisitedNodes()) {
      Candidate current = open.remove();
      Vec3 point = current.point();
      // The queue can hold several entries for one point. They share a heuristic, so the first one
      // dequeued has the lowest cost, and later entries are skipped.
      if (!closed.add(point)) {
        continue;
      }
      if (destination.target().contains(point.x, point.y, point.z)) {
        return route(point, links);
      }

      List<Vec3> neighbors = new ArrayList<>();
      for (int[] direction : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
        // Probes 0.5, 1.0 and 1.5 units out in each direction, with landings from 3 below to 1.25
        // above the current point.
        for (int distance = 1; distance <= 3; distance++) {
          double x = point.x + direction[0] * STEP * distance;
          double z = point.z + direction[1] * STEP * distance;
          if (Math.abs(x - origin.x) > settings.searchRadius() || Math.abs(z - origin.z) > settings.searchRadius()) {
            continue;
          }
          neighbors.addAll(evaluator.landings(x, z, point.y - 3, point.y + 1.25));
        }
      }
      // Near the goal, also probe the exact destination column.
      if (Math.hypot(point.x - destination.x(), point.z - destination.z()) <= 1.5) {
        neighbors.addAll(evaluator.landings(
          destination.x(),
          destination.z(),
          point.y - 3,
          point.y + 1.25));
      }

      for (Vec3 next : neighbors) {
        if (closed.contains(next) || Math.abs(next.y - origin.y) > settings.verticalRange()
          || Math.abs(next.x - origin.x) > settings.searchRadius()
          || Math.abs(next.z - origin.z) > settings.searchRadius()) {
          continue;
        }

        Optional<List<Vec3>> walk = evaluator.walk(point, next);
        // A walk is preferred and a jump is tried only when the walk fails. A point reachable
        // neither way is skipped.
        TraversalType traversal = walk.isPresent() ? TraversalType.WALK : TraversalType.JUMP;
        List<Vec3> passage = walk.or(() -> evaluator.jump(point, next)).orElse(List.of());
        if (passage.isEmpty()) {
          continue;
        }

        // Cost adds straight-line distance plus half of any rise. A 1-unit step that climbs 1 unit
        // costs about 1.41 + 0.5 = 1.91.
        double cost = current.cost() + point.distanceTo(next) + Math.max(0, next.y - point.y) * 0.5;
        if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) {
          continue;
        }

        costs.put(next, cost);
        links.put(next, new Link(point, passage, traversal));
        open.add(new Candidate(next, cost, cost + heuristic(next, destination)));
      }
    }

    return NavigationRoute.EMPTY;
  }

  private double heuristic(Vec3 point, PositionRegion destination) {
    // Horizontal distance to the destination centre minus its radius, floored at zero.
    return Math.max(0.0, Math.hypot(point.x - destination.x(), point.z - destination.z()) - destination.radius());
  }

  private NavigationRoute route(Vec3 goal, Map<Vec3, Link> links) {
    List<Link> pieces = new ArrayList<>();
    Vec3 point = goal;
    // Walks links back from the goal until reaching the start, which has no link.
    while (links.containsKey(point)) {
      Link link = links.get(point);
      pieces.add(link);
      point = link.previous();
    }
    Collections.reverse(pieces);

    List<Vec3> points = new ArrayList<>();
    List<TraversalType> segments = new ArrayList<>();
    points.add(point);
    for (Link piece : pieces) {
      points.addAll(piece.passage());
      // Each passage point takes its move's traversal type, so segments holds one entry fewer than
      // points.
      segments.addAll(Collections.nCopies(piece.passage().size(), piece.traversal()));
    }
    if (points.size() > 4096) {
      return NavigationRoute.EMPTY;
    }
    return new NavigationRoute(points, segments);
  }
}
