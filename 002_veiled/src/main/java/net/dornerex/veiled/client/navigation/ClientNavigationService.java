/*
 * Plans client-side routes toward the position the game view requires, running D* Lite searches on
 * a single daemon worker and applying results back on the client thread. Each end-of-tick call
 * checks that graph, match, dimension, target and phase still line up, then decides whether the
 * current route is still good or a new search is needed. The worker reuses one planner while the
 * epoch and destination are unchanged, and feeds it start moves, access changes and obstacle edge
 * changes. Nothing is planned until install has supplied a graph and access has supplied a
 * permitted snapshot.
 */
package net.dornerex.veiled.client.navigation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.client.NavigationPathRenderer;
import net.dornerex.veiled.config.ConfigStore;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.navigation.DStarLitePlanner;
import net.dornerex.veiled.navigation.NavigationAccessSnapshot;
import net.dornerex.veiled.navigation.NavigationBlockPolicy;
import net.dornerex.veiled.navigation.NavigationEdge;
import net.dornerex.veiled.navigation.NavigationGuidancePolicy;
import net.dornerex.veiled.navigation.NavigationObstacles;
import net.dornerex.veiled.navigation.NavigationPortalEdgeIndex;
import net.dornerex.veiled.navigation.NavigationRoute;
import net.dornerex.veiled.navigation.NavigationRoutePlan;
import net.dornerex.veiled.navigation.NavigationRouteProgress;
import net.dornerex.veiled.navigation.NavigationRouteSmoother;
import net.dornerex.veiled.navigation.NavigationSearchCache;
import net.dornerex.veiled.navigation.NavigationSearchController;
import net.dornerex.veiled.navigation.NavigationSearchKey;
import net.dornerex.veiled.navigation.NavigationSearchResult;
import net.dornerex.veiled.navigation.PreparedNavigationGraph;
import net.dornerex.veiled.network.payload.NavigationRoutePayload;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PositionView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Owns asynchronous client-local route planning toward the required position. */
public final class ClientNavigationService {
    /**
     * One thread with a queue of one: a task submitted while one runs and another waits is
     * rejected by AbortPolicy. The thread is a daemon, so it does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                    task -> { Thread thread = new Thread(task, "Veiled-Client-Navigation"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Set together by install and nulled by clear; tick returns early while graph is null.
     */
    private static PreparedNavigationGraph graph; private static NavigationPortalEdgeIndex portalEdges; private static ClientNavigationObstacleTracker obstacleTracker;
    private static final NavigationSearchCache searchCache = new NavigationSearchCache();
    /**
     * Ties a planner to the epoch and destination it was built for, and to the access snapshot its
     * edge costs currently reflect.
     */
    private record PlannerState(long epoch, Destination destination, DStarLitePlanner planner, NavigationAccessSnapshot access) {}
    /**
     * Each invalidate increments the epoch, so a planner built under an older epoch is replaced
     * rather than reused. plannerState is read and written inside the worker task.
     */
    private static final AtomicLong plannerEpoch = new AtomicLong(); private static PlannerState plannerState;
    private static final NavigationRouteProgress progress = new NavigationRouteProgress();
    /**
     * Starts at revision 0 and not permitted, so access accepts only snapshots with a revision
     * above 0, and tick plans nothing until one arrives.
     */
    private static UUID match; private static String dimension; private static NavigationAccessSnapshot access = new NavigationAccessSnapshot(0, false, java.util.Set.of());
    /**
     * Search work runs on the worker; result and failure callbacks are posted back to the client
     * thread through Minecraft.execute.
     */
    private static final NavigationSearchController searches = new NavigationSearchController(worker, task -> Minecraft.getInstance().execute(task));
    private static Destination destination; private static NavigationRoute route = NavigationRoute.EMPTY; private static NavigationRoutePlan routePlan; private static int nextWaypoint;
    /**
     * retryAt holds off new searches until tick reaches it; accessDirty is set by access and
     * forces a search until a complete result that is kept clears it.
     */
    private static int tick; private static int retryAt; private static boolean accessDirty;

    private ClientNavigationService() {}
    public static boolean noRouteAvailable() { return searchCache.unavailable(); }

    /** Wires the client tick and shutdown events. */
    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientNavigationService::tick);
        // clear runs before shutdownNow, so the pending search is cancelled and the route state
        // dropped first.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> { clear(); worker.shutdownNow(); });
    }
    /** Installs a prepared graph for the given match and dimension, dropping any previous route state. */
    static void install(UUID matchId, String level, PreparedNavigationGraph next) { invalidate(); graph = next; portalEdges = NavigationPortalEdgeIndex.build(next.graph()); obstacleTracker = new ClientNavigationObstacleTracker(); match = matchId; dimension = level; }
    /** Applies a newer access snapshot and drops routes it no longer allows. */
    static void access(NavigationAccessSnapshot next) { if (next.revision() <= access.revision()) return; access = next; accessDirty = true; if (!next.permitted()) { route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear(); } else if (routePlan != null && routePlan.edges().stream().anyMatch(edge -> !next.allows(edge))) { route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear(); } }
    /** Clears graph, permissions, route state, and renderer output. */
    public static void clear() { invalidate(); graph = null; portalEdges = null; obstacleTracker = null; match = null; dimension = null; access = new NavigationAccessSnapshot(0, false, java.util.Set.of()); }
    /**
     * Leaves graph, access and accessDirty alone; bumping the epoch makes the next request build a
     * fresh planner.
     */
    private static void invalidate() { searches.cancel(); searchCache.clear(); destination = null; route = NavigationRoute.EMPTY; routePlan = null; nextWaypoint = 0; retryAt = 0; plannerEpoch.incrementAndGet(); obstacleTracker = new ClientNavigationObstacleTracker(); progress.reset(); NavigationPathRenderer.clear(); }

    /** Starts or completes searches on the client thread without ever searching synchronously. */
    private static void tick(Minecraft client) {
        ++tick; var view = ClientGameState.view(); var target = view == null ? null : view.requiredPosition();
        // Invalidation happens only when there is a destination or a running search to drop, so
        // idle ticks do not keep bumping the epoch.
        if (graph == null || client.player == null || client.level == null || view == null || target == null || !view.matchId().equals(match) || !client.level.dimension().identifier().toString().equals(dimension) || !target.levelId().equals(dimension) || target.atRequiredPosition() || !NavigationGuidancePolicy.active(target.kind(), view.phase())) { if (destination != null || searches.searching()) invalidate(); return; }
        // No invalidation here: the route has already been cleared by access when permission was
        // withdrawn.
        if (!access.permitted()) return; var position = client.player.position();
        var region = new PositionRegion(target.x(), target.y(), target.z(), 0, 0, target.radius());
        // Once inside the target radius the route and destination are dropped.
        if (region.target().contains(position.x, position.y, position.z)) { if (destination != null) invalidate(); return; }
        var next = new Destination(match, view.phase(), target.kind(), dimension, target.x(), target.y(), target.z(), target.radius());
        // Destination equality includes phase and radius, so a phase change alone restarts
        // planning.
        boolean changed = !next.equals(destination); if (changed) { invalidate(); destination = next; }
        // At most one search at a time, and none before the backoff set by retryAt has run out.
        if (searches.searching() || tick < retryAt) return;
        var points = route.waypoints(); progress.update(route, position); nextWaypoint = progress.segmentIndex(); NavigationPathRenderer.progress(nextWaypoint);
        var feet = client.player.blockPosition();
        boolean climbing = client.player.onClimbable() || NavigationBlockPolicy.climbable(client.level.getBlockState(feet), client.level.getBlockState(feet.below()));
        // Searches start only while standing or climbing; in mid-air the tick ends before the
        // deviation and obstacle checks.
        if (!client.player.onGround() && !climbing) return;
        boolean deviated = false;
        NavigationObstacles obstacles = null; java.util.Map<NavigationEdge, Boolean> obstacleChanges = java.util.Map.of();
        // Every 10th tick: deviation means a squared distance above 2.25 (1.5 blocks) from each of
        // up to four segments starting at nextWaypoint; with no such segment the distance stays
        // infinite and counts as deviated. An edge change flagged true on an edge of the current
        // plan drops the route, as does an obstacle across the next three waypoints.
        if (tick % 10 == 0) { if (!points.isEmpty()) { double distance = Double.POSITIVE_INFINITY; for (int i = nextWaypoint; i + 1 < Math.min(points.size(), nextWaypoint + 5); ++i) distance = Math.min(distance, segmentDistance(position, points.get(i), points.get(i + 1))); deviated = distance > 2.25; } var update = obstacleTracker.update(client.level, client.player.blockPosition(), graph); obstacles = update.obstacles(); obstacleChanges = update.edgeChanges(); if (routePlan != null && obstacleChanges.entrySet().stream().anyMatch(change -> change.getValue() && routePlan.edges().contains(change.getKey()))) { route = NavigationRoute.EMPTY; routePlan = null; deviated = true; NavigationPathRenderer.clear(); } if (!points.isEmpty() && !obstacles.allows(position, points.subList(Math.min(nextWaypoint + 1, points.size()), Math.min(points.size(), nextWaypoint + 4)))) { deviated = true; NavigationPathRenderer.clear(); } }
        // Nothing changed, so the existing route is kept and the tick ends.
        if (!changed && !points.isEmpty() && !deviated && !accessDirty && obstacleChanges.isEmpty()) { PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_ROUTE_CACHE_HITS, 1); return; }
        // Captured so the worker task and callbacks see the values of this tick even if install or
        // access replaces the fields later.
        var immutableGraph = graph; var immutableAccess = access; var immutablePortalEdges = portalEdges;
        // On ticks not divisible by 10 the tracker has not run yet.
        if (obstacles == null) { var update = obstacleTracker.update(client.level, client.player.blockPosition(), graph); obstacles = update.obstacles(); obstacleChanges = update.edgeChanges(); }
        var immutableObstacles = obstacles; var immutableObstacleChanges = obstacleChanges;
        // The key covers graph and access revisions, target kind, region, start node and
        // obstacles, so a change in any of them misses the cache.
        int start = graph.spatialIndex().nearest(graph.graph(), position, immutableObstacles, climbing); var key = new NavigationSearchKey(match, graph.graph().revision(), access.revision(), target.kind(), region, start, immutableObstacles);
        // A negative start means no usable node near the player; the failure is cached and retried
        // 20 ticks later.
        if (start < 0) { if (!searchCache.blocks(key, position)) searchCache.remember(key, position, new NavigationSearchResult.NoStartingNode()); route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear(); retryAt = tick + 20; return; }
        if (searchCache.blocks(key, position)) { PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_UNREACHABLE_CACHE_HITS, 1); retryAt = tick + 20; return; }
        // The cache is emptied here and refilled in the callback, so afterwards it holds only the
        // latest search result.
        searchCache.clear();
        var requestDestination = destination; var phase = view.phase(); var matchId = match; var requestStart = start;
        // If invalidate runs before the task starts, this epoch no longer matches and the worker
        // builds a new planner.
        long requestEpoch = plannerEpoch.get();
        searches.request(() -> {
            var state = plannerState;
            // Built fresh on the first request, after an invalidate, or when the destination
            // differs from the planner's.
            if (state == null || state.epoch() != requestEpoch || !requestDestination.equals(state.destination())) {
                var nextPlanner = new DStarLitePlanner(immutableGraph, region, requestStart, immutableAccess);
                plannerState = new PlannerState(requestEpoch, requestDestination, nextPlanner, immutableAccess);
                state = plannerState;
            } else {
                // Reuse path: only the start moves, the planner keeps its earlier search state.
                state.planner().moveStart(requestStart);
                if (!state.access().equals(immutableAccess)) {
                    // Only portal edges whose permission differs between the two snapshots are
                    // passed to the planner.
                    var changedEdges = immutablePortalEdges.affected(state.access(), immutableAccess);
                    state.planner().access(immutableAccess, changedEdges);
                    PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_EDGE_COST_CHANGES, changedEdges.size());
                    // The record is immutable, so it is replaced to note which access the planner
                    // now reflects.
                    state = new PlannerState(state.epoch(), state.destination(), state.planner(), immutableAccess);
                    plannerState = state;
                }
            }
            for (var obstacle : immutableObstacleChanges.entrySet()) state.planner().obstruction(obstacle.getKey(), obstacle.getValue());
            if (!immutableObstacleChanges.isEmpty()) PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_EDGE_COST_CHANGES, immutableObstacleChanges.size());
            // Settings are read on each search; the visited-node cap can make the result
            // Incomplete.
            return state.planner().repairAndExtract(ConfigStore.loadNavigationSettings().maxVisitedNodes());
        }, result -> {
            // Reference checks: a result is dropped after any install, new access snapshot or
            // destination change, leaving accessDirty set.
            if (!requestDestination.equals(destination) || immutableGraph != graph || immutableAccess != access) return;
            // The next request reuses the same planner, so a capped search continues from its
            // stored state.
            if (result instanceof NavigationSearchResult.Incomplete) { retryAt = tick + 1; return; }
            // Only a complete result that is not dropped clears accessDirty.
            nextWaypoint = 0; retryAt = 0;
            if (result instanceof NavigationSearchResult.Found found) {
                var latestPlayer = Minecraft.getInstance().player;
                // Dropped when the player has moved more than 8 blocks (squared 64) since the
                // request.
                if (latestPlayer == null || latestPlayer.position().distanceToSqr(position) > 64.0) return;
                accessDirty = false;
                var playerAtResult = latestPlayer.position();
                var resultPlan = found.plan();
                var validationProgress = new NavigationRouteProgress();
                validationProgress.update(resultPlan.rawRoute(), playerAtResult);
                // The raw route must pass within 1.5 blocks of where the player is now, or it is
                // discarded.
                if (validationProgress.distanceSquared() > 2.25) { route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear(); return; }
                // The level can be gone by the time the callback runs.
                var completedClient = Minecraft.getInstance().level; if (completedClient == null) return;
                var validator = new ClientNavigationShortcutValidator(completedClient, immutableGraph.graph(), immutableAccess);
                // The smoother may join waypoints only where the validator finds a straight,
                // walkable shortcut.
                route = new NavigationRouteSmoother().smooth(resultPlan.rawRoute(), validator::canWalk);
                // Node ids, edges and raw route stay as found; only the drawn route is the
                // smoothed one.
                resultPlan = new NavigationRoutePlan(resultPlan.nodeIds(), resultPlan.edges(), resultPlan.rawRoute(), route);
                routePlan = resultPlan; PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_ROUTE_REBUILDS, 1);
                // Progress is restarted on the new route so nextWaypoint indexes its segments, not
                // the old route's.
                progress.reset(); progress.update(route, playerAtResult); nextWaypoint = progress.segmentIndex();
                NavigationPathRenderer.update(new NavigationRoutePayload(matchId, phase, target, route)); NavigationPathRenderer.progress(nextWaypoint);
                searchCache.remember(key, position, new NavigationSearchResult.Found(resultPlan));
            } else { accessDirty = false; searchCache.remember(key, position, result); route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear(); }
        }, failure -> { PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_SEARCH_FAILURES, 1); route = NavigationRoute.EMPTY; routePlan = null; retryAt = tick + 40; NavigationPathRenderer.clear(); Veiled.LOGGER.warn("Navigation search failed", failure); });
    }

    /**
     * Returns the squared distance to the nearest point of segment a–b, with the projection t
     * clamped to [0,1] and a zero-length segment using a. Example: a=(0,0,0), b=(4,0,0), point
     * (2,0,1) gives t=0.5 and 1.0; point (6,0,0) gives t=1 and 4.0.
     */
    private static double segmentDistance(Vec3 point, Vec3 a, Vec3 b) { var delta = b.subtract(a); double t = delta.lengthSqr() == 0 ? 0 : Math.clamp(point.subtract(a).dot(delta) / delta.lengthSqr(), 0, 1); return point.distanceToSqr(a.add(delta.scale(t))); }

    /**
     * Compared by value each tick; any differing field counts as a new destination.
     */
    private record Destination(UUID match, MatchPhase phase, PositionKind kind, String dimension, double x, double y, double z, double radius) {}
}
