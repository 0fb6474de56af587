/*
 * Plans and maintains a walking route from the local player to the current guidance target on the
 * client. Each end-of-tick call checks that the installed graph still matches the spatial context,
 * and tracks progress along the current route. Every tenth tick it also checks for deviation and
 * blocked edges, and when a new route is needed it submits a search through the controller to the
 * single worker thread. On that thread a D* Lite planner is kept in plannerState and reused or
 * rebuilt per destination and epoch. Results come back through Minecraft.execute and are applied
 * only if nothing changed meanwhile; install, clear, access and boundaryChanged reset the shared
 * static state through invalidate.
 */
package net.dornerex.veiled.client.navigation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.boundary.ClientBoundaryState;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.client.session.SpatialWorkOwner;
import net.dornerex.veiled.config.persistence.ConfigStore;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBlockPolicy;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationObstacles;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationPortalEdgeIndex;
import net.dornerex.veiled.infrastructure.navigation.graph.PreparedNavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.infrastructure.navigation.search.DStarLitePlanner;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoute;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoutePlan;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRouteProgress;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRouteSmoother;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationSearchCache;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationSearchController;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationSearchKey;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationSearchResult;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationAdmission;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.boundary.BoundaryGeometryContract;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.spatial.GuidanceTarget;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ClientNavigationService {
	/**
	 * Record equality compares every component, so a new target, boundary generation or boundary
	 * contract yields an unequal destination and forces a fresh planner.
	 */
	private record Destination(UUID context, long sequence, String dimension, GuidanceTarget target,
			long boundaryGeneration, BoundaryGeometryContract boundaryContract) {}

	/**
	 * One daemon thread with a two-slot queue; with AbortPolicy, execute throws
	 * RejectedExecutionException when the thread is busy and both slots are taken, and the daemon
	 * flag keeps this thread from holding the JVM open.
	 */
	private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(2),
			task -> {
				Thread thread = new Thread(task, "Veiled-Client-Navigation");
				thread.setDaemon(true);
				return thread;
			}, new ThreadPoolExecutor.AbortPolicy());

	/**
	 * Always the prepared form of graphLease; install and clear replace or null both together.
	 */
	private static PreparedNavigationGraph graph;
	private static LoadedNavigationArtifact graphLease;
	private static ClientNavigationObstacleTracker obstacleTracker;
	private static final NavigationSearchCache searchCache = new NavigationSearchCache();
	/**
	 * Read and written only inside tasks given to the worker executor or to the search controller
	 * built on it, never directly by tick code.
	 */
	private record PlannerState(
			long epoch,
			Destination destination,
			DStarLitePlanner planner,
			NavigationAccessSnapshot access,
			LoadedNavigationArtifact lease,
			NavigationAdmission.Reservation scratch) {}
	/**
	 * Bumped by every invalidate; planner states and search requests carry the epoch they were
	 * made in, and anything from an older epoch is discarded or released.
	 */
	private static final java.util.concurrent.atomic.AtomicLong plannerEpoch = new java.util.concurrent.atomic.AtomicLong();
	private static PlannerState plannerState;
	/**
	 * Keeps at most one planner-cleanup task queued; the task resets it first, so an invalidation
	 * that arrives while it runs can queue another.
	 */
	private static final AtomicBoolean plannerCleanupQueued = new AtomicBoolean();
	private static final NavigationRouteProgress progress = new NavigationRouteProgress();
	private static UUID match;
	private static long contextSequence;
	private static String dimension;
	/**
	 * Revision 0 and not permitted, so access() accepts any later snapshot with a revision above
	 * zero.
	 */
	private static NavigationAccessSnapshot access = new NavigationAccessSnapshot(0L, false, Set.of());
	private static final NavigationSearchController searches = new NavigationSearchController(
			worker,
			task -> Minecraft.getInstance().execute(task));
	private static Destination destination;
	private static NavigationRoute route = NavigationRoute.EMPTY;
	private static NavigationRoutePlan routePlan;
	private static int nextWaypoint;
	private static int tick;
	private static int retryAt;

	private ClientNavigationService() {}
	public static boolean noRouteAvailable() { return searchCache.unavailable(); }

	static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(ClientNavigationService::tick);
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> { clear(); worker.shutdown(); });
	}
	static int portalCount() { return graph == null ? 0 : graph.graph().portals().size(); }

	/**
	 * Invalidates while the old lease is still set, because invalidate only queues planner cleanup
	 * when graphLease is non-null; the access snapshot is kept across installs.
	 */
	static void install(UUID matchId, long sequence, String level, LoadedNavigationArtifact next) {
		invalidate();
		if (graphLease != null) graphLease.close();
		graphLease = next; graph = next.prepared(); obstacleTracker = new ClientNavigationObstacleTracker();
		match = matchId; dimension = level; contextSequence = sequence;
	}
	/**
	 * Snapshots must strictly increase in revision: with revision 5 stored, another 5 is ignored
	 * and a 6 is taken. Marking accessDirty makes the next eligible tick search again even if the
	 * route survives.
	 */
	static void access(NavigationAccessSnapshot next) {
		if (next.revision() <= access.revision()) return;
		access = next; accessDirty = true;
		// A revoked permission drops the route outright; otherwise the route is dropped only when
		// some edge of its plan is no longer allowed.
		if (!next.permitted()) { route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear(); }
		else if (routePlan != null && routePlan.edges().stream().anyMatch(edge -> !next.allows(edge))) {
			route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear();
		}
	}
	/**
	 * Invalidate runs before graphLease is nulled so the worker still gets a cleanup task for the
	 * planner.
	 */
	public static void clear() {
		invalidate();
		if (graphLease != null) graphLease.close();
		graphLease = null; graph = null; obstacleTracker = null; match = null; dimension = null;
		access = new NavigationAccessSnapshot(0L, false, Set.of());
	}
	public static void boundaryChanged() { invalidate(); }
	/**
	 * Cancels the search, forgets cached results and the route, and advances the epoch. The queued
	 * cleanup runs after any work already on the worker and releases the planner only if its epoch
	 * is stale, so a planner built after this bump is kept.
	 */
	private static void invalidate() {
		searches.cancel(); searchCache.clear(); destination = null; route = NavigationRoute.EMPTY;
		routePlan = null; nextWaypoint = 0; retryAt = 0; plannerEpoch.incrementAndGet();
		if (graphLease != null && plannerCleanupQueued.compareAndSet(false, true)) worker.execute(() -> {
			plannerCleanupQueued.set(false);
			if (plannerState != null && plannerState.epoch() != plannerEpoch.get()) clearPlanner();
		});
		progress.reset(); NavigationPathRenderer.clear();
	}
	/** Releases the current planner together with its scratch reservation and graph lease. */
	private static void clearPlanner() {
		// The field is cleared before the closes so the released state can no longer be reached
		// through plannerState.
		if (plannerState == null) return;
		PlannerState previous = plannerState;
		plannerState = null;
		previous.scratch().close();
		previous.lease().close();
	}

	private static void tick(Minecraft client) {
		tick++;
		SpatialContextView context = ClientSpatialState.context();
		GuidanceTarget target = ClientSpatialState.target();
		// Any mismatch between installed graph, spatial context, sequence or the level's real
		// dimension stops navigation; invalidating only when a destination or search exists avoids
		// cancelling on every idle tick.
		if (graph == null || client.player == null || client.level == null || context == null || target == null
				|| !context.id().value().equals(match)
				|| ClientSpatialState.sequence() != contextSequence
				|| !context.dimension().equals(dimension)
				|| !client.level.dimension().identifier().toString().equals(dimension)) {
			if (destination != null || searches.searching()) invalidate();
			return;
		}
		// No invalidation here; access() already dropped the route when permission was withdrawn.
		if (!access.permitted()) return;
		Vec3 position = client.player.position();
		PositionRegion region = new PositionRegion(target.destination());
		// Inside the target region the player has arrived, so the destination is dropped and
		// nothing is planned.
		if (region.target().contains(position.x, position.y, position.z)) {
			if (destination != null) invalidate();
			return;
		}
		CompiledMovementPlan boundary = ClientBoundaryState.collisionPlan(context, dimension);
		Destination next = new Destination(match, contextSequence, dimension, target,
				ClientBoundaryState.generation(), boundary == null ? null : boundary.contract());
		boolean changed = !next.equals(destination);
		if (changed) {
			invalidate();
			destination = next;
			// A fresh tracker reports every current obstruction, so the fresh planner receives them.
			obstacleTracker = new ClientNavigationObstacleTracker();
		}
		// Waits while a search is in flight or until the retry tick set by an earlier empty,
		// failed or incomplete search.
		if (searches.searching() || tick < retryAt) return;
		List<Vec3> points = route.waypoints();
		progress.update(route, position);
		nextWaypoint = progress.segmentIndex();
		NavigationPathRenderer.progress(nextWaypoint);
		BlockPos feet = client.player.blockPosition();
		// Replanning only from the ground or a climbable block keeps mid-jump or falling positions
		// from being snapped to a wrong start node.
		boolean climbing = client.player.onClimbable() || NavigationBlockPolicy.climbable(client.level.getBlockState(feet),
				client.level.getBlockState(feet.below()));
		if (!client.player.onGround() && !climbing) return;
		boolean deviated = false; NavigationObstacles obstacles = null;
		Map<NavigationEdge, Boolean> obstacleChanges = Map.of();
		// The costlier deviation and obstacle checks run only every tenth tick.
		if ((tick % 10) == 0) {
			if (!points.isEmpty()) {
				double distance = Double.POSITIVE_INFINITY;
				// Scans at most four segments from the current one: with nextWaypoint 2 and ten
				// points, i runs 2 to 5. segmentDistance is squared, so 2.25 means farther than
				// 1.5 blocks from all of them.
				for (int i = nextWaypoint; i + 1 < Math.min(points.size(), nextWaypoint + 5); i++)
					distance = Math.min(distance, segmentDistance(position, points.get(i), points.get(i + 1)));
				deviated = distance > 2.25;
			}
			ClientNavigationObstacleTracker.Update obstacleUpdate = obstacleTracker.update(client.level,
					client.player.blockPosition(), graph);
			obstacles = obstacleUpdate.obstacles();
			obstacleChanges = obstacleUpdate.edgeChanges();
			// An edge change whose value is true on an edge of the current plan invalidates the
			// route at once.
			if (routePlan != null && obstacleChanges.entrySet().stream()
					.anyMatch(change -> change.getValue() && routePlan.edges().contains(change.getKey()))) {
				route = NavigationRoute.EMPTY;
				routePlan = null;
				deviated = true;
				NavigationPathRenderer.clear();
			}
			// Checks the way from the player to the next up to three waypoints; with nextWaypoint
			// 2 these are points 3, 4 and 5.
			if (!points.isEmpty() && !obstacles.allows(position, points.subList(Math.min(nextWaypoint + 1, points.size()),
					Math.min(points.size(), nextWaypoint + 4)))) {
				deviated = true;
				NavigationPathRenderer.clear();
			}
		}
		// Route kept as is; nothing changed since the last search.
		if (!changed && !points.isEmpty() && !deviated && !accessDirty && obstacleChanges.isEmpty()) {
			PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_ROUTE_CACHE_HITS, 1);
			return;
		}
		// Snapshots taken for the worker and completion, since the static fields may be replaced
		// on the client thread meanwhile; completion compares them by identity.
		PreparedNavigationGraph immutableGraph = graph;
		NavigationAccessSnapshot immutableAccess = access;
		NavigationPortalEdgeIndex immutablePortalEdges = immutableGraph.portalEdgeIndex();
		if (obstacles == null) {
			ClientNavigationObstacleTracker.Update obstacleUpdate = obstacleTracker.update(client.level,
					client.player.blockPosition(), graph);
			obstacles = obstacleUpdate.obstacles();
			obstacleChanges = obstacleUpdate.edgeChanges();
		}
		NavigationObstacles immutableObstacles = obstacles;
		Map<NavigationEdge, Boolean> immutableObstacleChanges = obstacleChanges;
		// A negative index means no graph node is usable near the player under the current
		// obstacles.
		int start = graph.spatialIndex().nearest(graph.graph(), position, immutableObstacles, climbing);
		NavigationSearchKey key = new NavigationSearchKey(
				match, contextSequence, target.targetId(), target.targetRevision(), graph.graph().revision(),
				access.revision(), region, start, immutableObstacles);
		// Records the missing start for this key and retries after 20 ticks instead of searching.
		if (start < 0) {
			if (!searchCache.blocks(key, position)) searchCache.remember(key, position, new NavigationSearchResult.NoStartingNode());
			route = NavigationRoute.EMPTY; routePlan = null; NavigationPathRenderer.clear();
			retryAt = tick + 20;
			return;
		} else if (searchCache.blocks(key, position)) {
			PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_UNREACHABLE_CACHE_HITS, 1);
			retryAt = tick + 20;
			return;
		}
		searchCache.clear();
		Destination requestDestination = destination;
		SpatialWorkOwner owner = SpatialWorkOwner.capture(client);
		if (owner == null) return;
		ClientLevel requestLevel = client.level;
		int requestStart = start; long requestEpoch = plannerEpoch.get();
		// Retained so the graph stays loaded while the search runs even if install or clear closes
		// the service's own lease; the last callback closes it.
		LoadedNavigationArtifact workerLease = graphLease.retain();
		// The D* Lite planner is kept between searches for the same destination and repaired
		// incrementally with access and obstacle changes instead of being rebuilt.
		searches.request(() -> {
			// A planner is reused only when it belongs to the current epoch and the same
			// destination; otherwise the old one is released and a new one is built from the
			// request start.
			PlannerState state = plannerState;
			if (state == null || state.epoch() != requestEpoch
					|| !requestDestination.equals(state.destination())) {
				clearPlanner();
				// Scratch size is nodes times six plus edges: 1,000 nodes and 4,000 edges reserve
				// 10,000. If construction throws, the reservation is closed here; on success
				// PlannerState owns it until clearPlanner.
				NavigationAdmission.Reservation scratch = NavigationAdmission.CLIENT.reserveTemporary(
						workerLease.shape().nodes() * 6L + workerLease.shape().edges());
				try {
					DStarLitePlanner nextPlanner = new DStarLitePlanner(immutableGraph, region, requestStart,
							immutableAccess, boundary);
					// The planner takes its own retain, because workerLease is closed once this
					// search ends.
					state = new PlannerState(requestEpoch, requestDestination, nextPlanner, immutableAccess,
							workerLease.retain(), scratch);
					plannerState = state;
				} catch (Throwable failure) {
					scratch.close();
					throw failure;
				}
			}
			else {
				// A reused planner gets the new start and, if access changed, only the edges the
				// portal index reports as affected.
				state.planner().moveStart(requestStart);
				if (!state.access().equals(immutableAccess)) {
					List<NavigationEdge> changedEdges = immutablePortalEdges.affected(state.access(), immutableAccess);
					state.planner().access(immutableAccess, changedEdges);
					PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_EDGE_COST_CHANGES, changedEdges.size());
					state = new PlannerState(state.epoch(), state.destination(), state.planner(), immutableAccess,
							state.lease(), state.scratch());
					plannerState = state;
				}
			}
			// Obstacle changes are fed to the planner on both the fresh and the reused path.
			for (Map.Entry<NavigationEdge, Boolean> change : immutableObstacleChanges.entrySet())
				state.planner().obstruction(change.getKey(), change.getValue());
			if (!immutableObstacleChanges.isEmpty())
				PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_EDGE_COST_CHANGES,
						immutableObstacleChanges.size());
			// The visited-node budget comes from the navigation settings; running out yields
			// Incomplete, which retries on the next tick.
			return state.planner().repairAndExtract(
					ConfigStore.loadNavigationSettings().maxVisitedNodes());
		},
			completed -> {
				// Drops the result if anything it depended on changed: epoch, boundary generation,
				// destination, graph, access snapshot, work owner, level or target.
				if (requestEpoch != plannerEpoch.get() || requestDestination.boundaryGeneration() != ClientBoundaryState.generation()
						|| !requestDestination.equals(destination) || immutableGraph != graph
						|| immutableAccess != access || !owner.current()
						|| client.level != requestLevel || !target.equals(ClientSpatialState.target())) return;
				if (completed instanceof NavigationSearchResult.Incomplete) {
					retryAt = tick + 1;
					return;
				}
				nextWaypoint = 0; retryAt = 0;
				if (completed instanceof NavigationSearchResult.Found(NavigationRoutePlan rawPlan)) {
					LocalPlayer player = Minecraft.getInstance().player;
					// A player more than 8 blocks (64 squared) from the request position makes the
					// result unusable; it is dropped without touching the current route.
					if (player == null || player.position().distanceToSqr(position) > 64.0) return;
					accessDirty = false;
					Vec3 currentPosition = player.position();
					NavigationRoutePlan plan = rawPlan;
					NavigationRouteProgress candidateProgress = new NavigationRouteProgress();
					candidateProgress.update(plan.rawRoute(), currentPosition);
					// The raw route must pass within 1.5 blocks of where the player stands now, or
					// it is discarded.
					if (candidateProgress.distanceSquared() > 2.25) {
						route = NavigationRoute.EMPTY;
						routePlan = null;
						NavigationPathRenderer.clear();
						return;
					}
					ClientLevel level = Minecraft.getInstance().level;
					if (level == null) return;
					ClientNavigationShortcutValidator validator = new ClientNavigationShortcutValidator(
							level, immutableGraph.graph(), immutableAccess, boundary);
					// Smoothing may skip waypoints only where the validator says the straight
					// shortcut can be walked; the stored plan keeps both raw and smoothed routes.
					route = new NavigationRouteSmoother().smooth(plan.rawRoute(), validator::canWalk);
					plan = new NavigationRoutePlan(plan.nodeIds(), plan.edges(), plan.rawRoute(), route);
					routePlan = plan;
					PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_ROUTE_REBUILDS, 1);
					progress.reset(); progress.update(route, currentPosition); nextWaypoint = progress.segmentIndex();
					NavigationPathRenderer.update(new GuidanceRoute(requestDestination.sequence(),
							requestDestination.dimension(), target, route));
					NavigationPathRenderer.progress(nextWaypoint);
					searchCache.remember(key, position, new NavigationSearchResult.Found(plan));
				} else {
					// Other results, such as unreachable, are cached so blocks() suppresses repeat
					// searches for the same key.
					accessDirty = false; searchCache.remember(key, position, completed); route = NavigationRoute.EMPTY; routePlan = null;
					NavigationPathRenderer.clear();
				}
			},
			failure -> {
				PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_SEARCH_FAILURES, 1);
				// A failed search waits 40 ticks before another try.
				route = NavigationRoute.EMPTY; routePlan = null; retryAt = tick + 40;
				NavigationPathRenderer.clear();
				Veiled.LOGGER.warn("Navigation search failed", failure);
				ClientDiagnostics.error(DiagnosticFailurePoint.NAVIGATION_SEARCH, failure);
			},
			workerLease::close);
	}
	/**
	 * Set by access() and cleared when a search result is applied, forcing one search after each
	 * accepted access change.
	 */
	private static boolean accessDirty;
	/**
	 * Returns the squared distance from point to segment ab by clamping the projection to 0..1; a
	 * zero-length segment uses a. With a=(0,0,0), b=(4,0,0) and point (2,0,3), the fraction is
	 * 0.5, the closest point is (2,0,0) and the result is 9.0.
	 */
	private static double segmentDistance(Vec3 point, Vec3 a, Vec3 b) {
		Vec3 delta = b.subtract(a);
		double fraction = delta.lengthSqr() == 0.0 ? 0.0 : Math.clamp(
				point.subtract(a).dot(delta) / delta.lengthSqr(), 0.0, 1.0);
		return point.distanceToSqr(a.add(delta.scale(fraction)));
	}
}
