/*
 * Keeps one cached route per player and refreshes it on each update call. It runs the A* search
 * only when the request changes, when the player strays from or invalidates the route, or when an
 * empty route's retry time has passed. Re-evaluation of an unchanged request is throttled by
 * recheckTicks, and repeated failed searches by retryTicks. Route changes are reported to the
 * changed callback, and cancel reports a cleared route only if the old one had waypoints.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.navigation.geometry.WalkabilityEvaluator;
import net.dornerex.veiled.infrastructure.navigation.search.AStarPathfinder;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoute;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionTransition;
import net.minecraft.world.phys.Vec3;

public final class NavigationService {
  public record Request(PositionKind kind, PositionRegion destination, MatchPhase phase, long deadlineTick) {
  }

  /**
   * nextCheck is the earliest tick at which an unchanged request is looked at again. retryAt gates
   * a new search while the route is empty.
   */
  private record Cached(Request request, NavigationRoute route, long nextCheck, long retryAt) {
  }

  private final Map<UUID, Cached> requests = new HashMap<>();
  private final NavigationSettings settings;
  private final AStarPathfinder pathfinder;
  private final BiConsumer<UUID, NavigationRoute> changed;

  public NavigationService(NavigationSettings settings, BiConsumer<UUID, NavigationRoute> changed) {
    this.settings = settings;
    this.pathfinder = new AStarPathfinder(settings);
    this.changed = changed;
  }

  public static Request request(
    PositionAssignment assignment,
    PositionTransition transition,
    MatchPhase phase) {
    if (assignment == null || transition == null) {
      return null;
    }

    // Returns null when guidance isn't active for this kind and phase, and update then cancels any
    // cached route.
    return NavigationGuidancePolicy.active(assignment.kind(), phase)
      ? new Request(assignment.kind(), assignment.target(), phase, transition.deadlineTick())
      : null;
  }

  public void update(UUID player, Request request, Vec3 position, WalkabilityEvaluator evaluator, long tick) {
    // Guidance ends at the deadline tick or once the player already stands inside the target.
    if (request == null || position == null || tick >= request.deadlineTick()
      || request.destination().target().contains(position.x, position.y, position.z)) {
      cancel(player);
      return;
    }

    Cached previous = requests.get(player);
    boolean destinationChanged = previous == null || !previous.request().equals(request);
    if (!destinationChanged && tick < previous.nextCheck()) {
      return;
    }

    NavigationRoute route = destinationChanged ? NavigationRoute.EMPTY : previous.route();
    boolean empty = route.waypoints().isEmpty();
    // A route is invalid when the player is more than 1.5 units from it (squared distance above
    // 2.25) or when the evaluator rejects it.
    boolean invalid = !empty
      && (route.distanceSquared(position) > 1.5 * 1.5 || !evaluator.valid(route, position));
    // previous is null only when destinationChanged is true, and the short-circuit then skips
    // previous.retryAt().
    if (destinationChanged || invalid || empty && tick >= previous.retryAt()) {
      route = pathfinder.find(evaluator, position, request.destination());
    }

    // The retry timer restarts only on calls that searched, so an empty route is searched again at
    // most once per retryTicks.
    long retryAt = destinationChanged || invalid || empty && tick >= previous.retryAt()
      ? tick + settings.retryTicks()
      : previous.retryAt();
    requests.put(player, new Cached(
      request,
      route,
      tick + settings.recheckTicks(),
      retryAt));

    NavigationRoute oldRoute = previous == null ? NavigationRoute.EMPTY : previous.route();
    // A new destination is announced even if its route equals the old one, as long as that route
    // isn't empty.
    if (!route.equals(oldRoute) || destinationChanged && !route.waypoints().isEmpty()) {
      changed.accept(player, route);
    }
  }

  public NavigationRoute route(UUID player) {
    Cached cached = requests.get(player);
    return cached == null ? NavigationRoute.EMPTY : cached.route();
  }

  public void cancel(UUID player) {
    Cached previous = requests.remove(player);
    if (previous != null && !previous.route().waypoints().isEmpty()) {
      changed.accept(player, NavigationRoute.EMPTY);
    }
  }
}
