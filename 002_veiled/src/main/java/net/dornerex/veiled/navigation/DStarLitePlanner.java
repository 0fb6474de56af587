/*
 * Plans over a prepared navigation graph with D* Lite, searching backwards from every node inside
 * the destination's target. When the start moves or edge costs change, the plan is repaired rather
 * than searched again. g holds each node's settled cost to a goal and rhs holds its one-step
 * lookahead value; nodes where the two differ wait in a priority queue keyed by cost, distance to
 * the current start, and the km offset. Callers move the start, report access or obstruction
 * changes, and then call repairAndExtract. That method expands nodes up to a budget and, once the
 * start is consistent, follows the cheapest edges from the start to a goal.
 */
package net.dornerex.veiled.navigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.world.phys.Vec3;

public final class DStarLitePlanner {
  private static final double INF = Double.POSITIVE_INFINITY;

  private final PreparedNavigationGraph prepared;
  private final NavigationEdgeCosts costs;
  /**
   * Cost from each node to the nearest goal as last settled; it stays INF until the node is
   * expanded.
   */
  private final double[] g;
  /**
   * Lookahead value: zero for goals, otherwise the minimum over outgoing edges of edge cost plus
   * the successor's g.
   */
  private final double[] rhs;
  // Queue entries whose version no longer matches are stale and skipped.
  private final int[] versions;
  /**
   * Node ids inside the destination target; their rhs stays 0 because updateVertex skips
   * recomputing it for goals.
   */
  private final BitSet goals = new BitSet();
  private final PriorityQueue<Entry> open = new PriorityQueue<>(Comparator.comparing(Entry::key));

  private int lastStart;
  private int start;
  private int lastExpansions;
  /**
   * Total distance the start has moved, added to every new key so that older queue entries stay
   * comparable without re-keying the queue.
   */
  private double km;
  private boolean initialized;

  public DStarLitePlanner(
    PreparedNavigationGraph prepared,
    PositionRegion destination,
    int start,
    NavigationAccessSnapshot access
  ) {
    this.prepared = Objects.requireNonNull(prepared);
    costs = new NavigationEdgeCosts(access);
    // All per-node arrays are indexed by node id, so ids must fall within 0..count-1.
    var count = prepared.graph().nodes().size();
    g = new double[count];
    rhs = new double[count];
    versions = new int[count];
    Arrays.fill(g, INF);
    Arrays.fill(rhs, INF);

    for (var node : prepared.graph().nodes()) {
      var point = node.position();

      if (destination.target().contains(point.x, point.y, point.z)) {
        goals.set(node.id());
      }
    }

    lastStart = start;
    this.start = start;

    // Giving every goal an rhs of 0 makes each one inconsistent, so the first search spreads out
    // from all goals at once.
    for (var goal = goals.nextSetBit(0); goal >= 0; goal = goals.nextSetBit(goal + 1)) {
      rhs[goal] = 0.0;
      insert(goal);
    }
  }

  public boolean hasGoals() {
    return !goals.isEmpty();
  }

  public void moveStart(int node) {
    if (node == start) {
      return;
    }

    // For example, moving the start 2 blocks raises km by 2, which offsets the smaller heuristic
    // stored in older entries.
    km += heuristic(lastStart, node);
    lastStart = node;
    start = node;
  }

  public void access(NavigationAccessSnapshot next, Collection<NavigationEdge> affected) {
    costs.access(next);
    updateAffected(affected);
  }

  public void obstruction(NavigationEdge edge, boolean blocked) {
    costs.obstruction(edge, blocked);
    // Only the source needs its rhs recomputed, because rhs is taken over outgoing edges.
    updateVertex(edge.from());
  }

  /**
   * Returns Incomplete when the expansion budget runs out first; the queue and values are kept, so
   * a later call continues the same search. initialized flips only after a complete search, and
   * from then on the repair stage and counter are used.
   */
  public NavigationSearchResult repairAndExtract(int expansionLimit) {
    var stage = initialized ? PerformanceStage.NAVIGATION_DSTAR_REPAIR : PerformanceStage.NAVIGATION_DSTAR_INITIAL;
    var counter = initialized
      ? PerformanceCounter.NAVIGATION_DSTAR_REPAIRS
      : PerformanceCounter.NAVIGATION_DSTAR_INITIAL_SEARCHES;
    PerformanceRegistry.shared.add(counter, 1L);

    try (var ignored = PerformanceTimer.start(stage)) {
      if (!hasGoals()) {
        return new NavigationSearchResult.Unreachable();
      }

      // At least one expansion is allowed, so a zero or negative limit still makes progress.
      var complete = computeShortestPath(Math.max(1, expansionLimit));
      PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_DSTAR_EXPANSIONS, lastExpansions);

      if (!complete) {
        PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_DSTAR_INCOMPLETE_TASKS, 1L);
        return new NavigationSearchResult.Incomplete();
      }

      initialized = true;

      if (!Double.isFinite(g[start])) {
        return new NavigationSearchResult.Unreachable();
      }

      return new NavigationSearchResult.Found(extract());
    }
  }

  /**
   * Greedily follows the outgoing edge with the lowest edge cost plus successor g, breaking ties
   * toward the lower target id. It throws instead of looping if a node repeats, no finite edge
   * exists, or the route passes 4096 waypoints. Each segment entry labels the traversal that
   * reaches the waypoint one index later.
   */
  public NavigationRoutePlan extract() {
    var nodes = new ArrayList<Integer>();
    var edges = new ArrayList<NavigationEdge>();
    var waypoints = new ArrayList<Vec3>();
    var segments = new ArrayList<TraversalType>();
    var seen = new BitSet(g.length);
    var current = start;

    nodes.add(current);
    waypoints.add(prepared.graph().nodes().get(current).position());
    seen.set(current);

    while (!goals.get(current)) {
      NavigationEdge bestEdge = null;
      var bestCost = INF;

      for (var edge : prepared.graph().adjacency().get(current)) {
        var value = costs.cost(edge) + g[edge.to()];

        if (value < bestCost || value == bestCost && bestEdge != null && edge.to() < bestEdge.to()) {
          bestCost = value;
          bestEdge = edge;
        }
      }

      if (bestEdge == null || !Double.isFinite(bestCost) || seen.get(bestEdge.to())) {
        throw new IllegalStateException("D* Lite route reconstruction failed");
      }

      edges.add(bestEdge);
      nodes.add(bestEdge.to());
      current = bestEdge.to();
      seen.set(current);

      for (var point : bestEdge.passage()) {
        waypoints.add(point);
        segments.add(bestEdge.traversal());
      }

      if (waypoints.size() > 4096) {
        throw new IllegalStateException("Navigation route exceeds waypoint limit");
      }
    }

    var route = new NavigationRoute(waypoints, segments);
    return new NavigationRoutePlan(nodes, edges, route, route);
  }

  private void updateAffected(Collection<NavigationEdge> affected) {
    var changedSources = new BitSet(g.length);

    for (var edge : affected) {
      // A BitSet collapses duplicates, so each source is updated once even when several of its
      // edges changed.
      changedSources.set(edge.from());
    }

    for (var source = changedSources.nextSetBit(0); source >= 0; source = changedSources.nextSetBit(source + 1)) {
      updateVertex(source);
    }
  }

  /**
   * Loops while the smallest queued key is below the start's key or the start is inconsistent. A
   * popped entry whose key has grown is reinserted. An overconsistent node takes its rhs and its
   * predecessors are updated. An underconsistent node is reset to INF, then it and its
   * predecessors are updated.
   */
  private boolean computeShortestPath(int maximumExpansions) {
    var expansions = 0;
    lastExpansions = 0;

    while (topKey().compareTo(calculateKey(start)) < 0 || Double.compare(rhs[start], g[start]) != 0) {
      if (Thread.currentThread().isInterrupted()) {
        throw new CancellationException();
      }

      if (expansions >= maximumExpansions) {
        lastExpansions = expansions;
        return false;
      }

      var entry = popValid();

      // Reaching this means the start is still inconsistent while nothing valid is queued.
      if (entry == null) {
        throw new IllegalStateException("Inconsistent D* Lite priority queue");
      }

      var node = entry.node();
      var updatedKey = calculateKey(node);

      if (entry.key().compareTo(updatedKey) < 0) {
        insert(node);
      } else if (g[node] > rhs[node]) {
        g[node] = rhs[node];
        prepared.reverseIndex().forEachPredecessor(node, this::updateVertex);
      } else {
        g[node] = INF;
        updateVertex(node);
        prepared.reverseIndex().forEachPredecessor(node, this::updateVertex);
      }

      expansions++;
    }

    lastExpansions = expansions;
    return true;
  }

  /**
   * Bumping the version makes any queued entry for the node stale; the node is queued again only
   * if g and rhs differ, so nodes that became consistent drop out of the queue lazily.
   */
  private void updateVertex(int node) {
    if (!goals.get(node)) {
      var minimum = INF;

      for (var edge : prepared.graph().adjacency().get(node)) {
        minimum = Math.min(minimum, costs.cost(edge) + g[edge.to()]);
      }

      rhs[node] = minimum;
    }

    versions[node]++;

    if (Double.compare(g[node], rhs[node]) != 0) {
      insert(node);
    }
  }

  private void insert(int node) {
    // The entry stores the node's new version, so any later bump marks this entry stale.
    var version = ++versions[node];
    open.add(new Entry(node, calculateKey(node), version));
  }

  private Entry popValid() {
    discardStale();

    if (open.isEmpty()) {
      return null;
    }

    var entry = open.remove();
    // Bumping after removal invalidates any other entry still queued for the same node.
    versions[entry.node()]++;
    return entry;
  }

  private Key topKey() {
    discardStale();
    return open.isEmpty() ? new Key(INF, INF) : open.peek().key();
  }

  private void discardStale() {
    while (!open.isEmpty() && open.peek().version() != versions[open.peek().node()]) {
      open.remove();
    }
  }

  /**
   * The primary key is min(g, rhs) plus the distance from the current start plus km, and the
   * secondary key is min(g, rhs); for example, min 4, distance 3 and km 1 give (8, 4).
   */
  private Key calculateKey(int node) {
    var minimum = Math.min(g[node], rhs[node]);
    return new Key(minimum + heuristic(start, node) + km, minimum);
  }

  private double heuristic(int from, int to) {
    return prepared.graph().nodes().get(from).position()
      .distanceTo(prepared.graph().nodes().get(to).position());
  }

  /**
   * Keys order lexicographically, first component and then second, both using Double.compare.
   */
  private record Key(double first, double second) implements Comparable<Key> {
    @Override
    public int compareTo(Key other) {
      var firstComparison = Double.compare(first, other.first);
      return firstComparison != 0 ? firstComparison : Double.compare(second, other.second);
    }
  }

  private record Entry(int node, Key key, int version) {
  }
}
