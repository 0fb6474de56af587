/*
 * Keeps one navigation request and route per player. It recomputes the route with the pathfinder
 * only when the request changes, when the player strays from the route or the route becomes
 * invalid, or when an empty route's retry tick arrives. Otherwise it re-evaluates at most once
 * every recheckTicks. Whenever the stored route changes, the change callback receives the new
 * route. Cancelling a player who had a non-empty route publishes an empty one.
 */
package net.dornerex.veiled.navigation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionLockMode;
import net.dornerex.veiled.position.PositionTransition;
import net.minecraft.world.phys.Vec3;

public final class NavigationService {
    public record Request(
            PositionKind kind,
            PositionRegion destination,
            MatchPhase phase,
            long deadlineTick
    ) {
    }

    /**
     * nextCheck is the earliest tick for the next evaluation, and retryAt is when an empty route
     * may be searched for again.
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
            MatchPhase phase
    ) {
        // There is no guidance without both an assignment and a transition, or for a hard-locked
        // position.
        if (assignment == null || transition == null || assignment.lockMode() == PositionLockMode.HARD) {
            return null;
        }
        boolean active = NavigationGuidancePolicy.active(assignment.kind(), phase);
        return active ? new Request(assignment.kind(), assignment.target(), phase, transition.deadlineTick()) : null;
    }

    public void update(
            UUID player,
            Request request,
            Vec3 position,
            WalkabilityEvaluator evaluator,
            long tick
    ) {
        // Tracking ends once the deadline tick is reached or the player is already inside the
        // destination target.
        if (request == null || position == null || tick >= request.deadlineTick()
                || request.destination().target().contains(position.x, position.y, position.z)) {
            cancel(player);
            return;
        }
        Cached previous = requests.get(player);
        // Requests are compared with record equality, so any changed field, including the
        // deadline, counts as a new destination.
        boolean destinationChanged = previous == null || !previous.request().equals(request);
        if (!destinationChanged && tick < previous.nextCheck()) {
            return;
        }
        NavigationRoute route = destinationChanged ? NavigationRoute.EMPTY : previous.route();
        boolean empty = route.waypoints().isEmpty();
        // A route is invalid when the player is more than 1.5 from it (2.25 squared) or when the
        // evaluator rejects it.
        boolean invalid = !empty && (route.distanceSquared(position) > 2.25 || !evaluator.valid(route, position));
        // && binds tighter than ||, so an empty route is searched again only once its retry tick
        // arrives; previous is non-null whenever it is read here, because a null previous sets
        // destinationChanged.
        if (destinationChanged || invalid || empty && tick >= previous.retryAt()) {
            route = pathfinder.find(evaluator, position, request.destination());
        }
        // The retry tick is kept only when nothing changed and the route is non-empty or still
        // waiting; otherwise it moves to tick + retryTicks, so a fresh search at tick 100 with
        // retryTicks 40 sets retryAt to 140.
        long retryAt = !destinationChanged && !invalid && (!empty || tick < previous.retryAt())
                ? previous.retryAt() : tick + settings.retryTicks();
        requests.put(player, new Cached(request, route, tick + settings.recheckTicks(), retryAt));
        NavigationRoute oldRoute = previous == null ? NavigationRoute.EMPTY : previous.route();
        // Routes compare by value, so the callback fires on any real change, and also when a new
        // destination yields a non-empty route equal to the old one.
        if (!route.equals(oldRoute) || destinationChanged && !route.waypoints().isEmpty()) {
            changed.accept(player, route);
        }
    }

    public NavigationRoute route(UUID player) {
        Cached cached = requests.get(player);
        return cached == null ? NavigationRoute.EMPTY : cached.route();
    }

    /**
     * Drops the player's state and, if they had a route, publishes an empty one.
     */
    public void cancel(UUID player) {
        Cached previous = requests.remove(player);
        if (previous != null && !previous.route().waypoints().isEmpty()) {
            changed.accept(player, NavigationRoute.EMPTY);
        }
    }
}
