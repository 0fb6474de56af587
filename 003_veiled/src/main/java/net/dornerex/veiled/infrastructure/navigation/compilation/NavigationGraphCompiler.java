/*
 * Compiles captured map geometry into a navigation graph in four passes that share one node list,
 * where each node's index in that list is its id. Scanned surface heights that pass the standing
 * test become nodes grouped by half-block column. Required destinations then either reuse a
 * scanned column or get their own landing nodes, and climbable ladder and trapdoor blocks add
 * ladder nodes. A final pass gathers nearby candidates for every node and keeps those reached by a
 * certified walk, jump or climb path inside the play boundary, recording its cost and door
 * crossings.
 */
package net.dornerex.veiled.infrastructure.navigation.compilation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.NavigationCompilationStats;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBlockPolicy;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBoundaryClearance;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationSampling;
import net.dornerex.veiled.infrastructure.navigation.geometry.WalkabilityEvaluator;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraphValidator;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationNode;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationNodeKind;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.map.spatial.SpatialDestinations;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the standing-player navigation graph from captured map geometry.
 *
 * <p>Scanned surface columns, required destinations and climbable blocks become nodes; edges are kept
 * only where a walk, jump or climb passage is found.
 */
public final class NavigationGraphCompiler {
	/**
	 * Unit steps along +x, -x, +z and -z; the edge search scales them by 0.5, 1 and 1.5 blocks.
	 */
	private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	private NavigationGraphCompiler() {
	}

	public static NavigationGraph compile(final CapturedMapGeometry geometry) {
		return compileWithStats(geometry).graph();
	}

	public record Compilation(NavigationGraph graph, NavigationCompilationStats stats) {
	}

	/**
	 * Runs every pass inside one timed NAVIGATION_COMPILE scope. It throws CancellationException
	 * when the thread is interrupted, and MapCompilationException when a node or edge limit is
	 * exceeded.
	 */
	public static Compilation compileWithStats(final CapturedMapGeometry geometry) {
		try (PerformanceTimer.Scope scope = PerformanceTimer.start(PerformanceStage.NAVIGATION_COMPILE)) {
			final var collision = new NavigationCollisionSnapshot(geometry);
			final var walkability = new WalkabilityEvaluator(collision, 0.6, 1.8);
			final var map = geometry.definition();
			final var nodes = new ArrayList<NavigationNode>();
			final var columns = new Long2ObjectOpenHashMap<List<NavigationNode>>();
			// Holds the nodes owned by each destination column, keyed by exact x and z so off-grid
			// destinations keep their own entry; iteration follows destination order.
			final var ownerColumns = new LinkedHashMap<Column, List<NavigationNode>>();
			final var boundary = NavigationBoundaryClearance.compile(map.playArea());
			final var scannedColumns = NavigationSurfaceScanner.scan(geometry, collision, boundary);
			final var destinations = SpatialDestinations.required(map);
			var candidateLandings = 0L;
			var scannedColumnCount = 0;

			for (final long key : scannedColumns.keys()) {
				// Polls for interruption only when the counter reads 0, 256, 512 and so on, which
				// keeps the check cheap.
				if (((scannedColumnCount++) & 0xFF) == 0 && Thread.currentThread().isInterrupted())
					throw new CancellationException();
				final var column = new ArrayList<NavigationNode>();
				for (final double y : scannedColumns.heights(key)) {
					++candidateLandings;
					final var position = new Vec3(
						NavigationSampling.x(key),
						y,
						NavigationSampling.z(key)
					);
					if (!walkability.standing(position)) continue;
					// The limit is checked before adding, so ids stay within 0..999,999 and the
					// next standing landing fails compilation.
					if (nodes.size() == 1_000_000) throw limitFailure("node_limit", 1_000_000);
					final var node = new NavigationNode(nodes.size(), position);
					nodes.add(node);
					column.add(node);
				}
				// Frozen so the same column list can be handed to many origins during edge search.
				columns.put(key, List.copyOf(column));
			}

			for (final var destination : destinations) {
				if (destination == null) continue;
				if (!boundary.contains(NavigationBoundaryClearance.body(destination.x(), destination.z())))
					continue;
				final var column = new Column(destination.x(), destination.z());
				// The first destination at a given x and z claims the column; later duplicates add
				// nothing.
				if (ownerColumns.containsKey(column)) continue;
				// True when both coordinates are multiples of 0.5: x = 10.5 gives 21.0 and is on
				// the lattice, while x = 10.25 gives 20.5 and is off it.
				final var coordinatesOnColumnLattice =
					destination.x() * 2d == Math.rint(destination.x() * 2d)
						&& destination.z() * 2d == Math.rint(destination.z() * 2d);
				// Lattice destinations reuse the scanned column's nodes instead of creating new
				// ones, and get an empty list if nothing stood there.
				if (coordinatesOnColumnLattice) {
					ownerColumns.put(
						column,
						columns.getOrDefault(
							NavigationSampling.columnKey(destination.x(), destination.z()),
							List.of()
						)
					);
					continue;
				}

				final var nodesForDestination = new ArrayList<NavigationNode>();
				// Off-lattice destinations probe landings across the full height band, whose top
				// lies 1.81 below the geometry top, the same band the scanner uses.
				for (final var position : walkability.landings(
					destination.x(),
					destination.z(),
					geometry.getMinY() + 0.01,
					geometry.getMinY() + geometry.getHeight() - 1.81
				)) {
					if (nodes.size() >= 1_000_000) throw limitFailure("node_limit", 1_000_000);
					final var node = new NavigationNode(nodes.size(), position);
					nodes.add(node);
					nodesForDestination.add(node);
				}
				ownerColumns.put(column, List.copyOf(nodesForDestination));
			}

			final var ladderColumns =
				new Long2ObjectOpenHashMap<List<NavigationNode>>();
			final var ladderKeys = new HashSet<Vec3>();
			// Sections are sorted so that ladder nodes receive the same ids on every compile.
			for (final long sectionKey : geometry.sections().keySet().stream()
				.sorted()
				.toList()) {
				if (Thread.currentThread().isInterrupted()) throw new CancellationException();
				final var section = SectionPos.of(sectionKey);
				geometry.sections().get(sectionKey).forEachState((x, y, z, state) -> {
					if (!(state.getBlock() instanceof LadderBlock)
						&& !(state.getBlock() instanceof TrapDoorBlock))
						return;
					final var ladder = new BlockPos(
						section.minBlockX() + x,
						section.minBlockY() + y,
						section.minBlockZ() + z
					);
					// Climbability depends on both the block state and the block beneath it.
					if (!NavigationBlockPolicy.climbable(
						state,
						geometry.getBlockState(ladder.below())
					))
						return;
					// Sample the block on a half-block grid.
					for (var sx = 0; sx <= 2; ++sx)
						for (var sy = 0; sy <= 2; ++sy)
							for (var sz = 0; sz <= 2; ++sz) {
								// Offsets of 0, 0.5 and 1 per axis give 27 points, so points on
								// faces shared by neighbouring blocks are produced twice.
								final var position = new Vec3(
									ladder.getX() + sx / 2d,
									ladder.getY() + sy / 2d,
									ladder.getZ() + sz / 2d
								);
								if (!boundary.contains(NavigationBoundaryClearance.body(
									position.x,
									position.z
								)))
									continue;
								// ladderKeys drops those repeats before the climbing test, so a
								// shared point yields a single node.
								if (!ladderKeys.add(position)
									|| !walkability.climbing(position))
									continue;
								if (nodes.size() >= 1_000_000)
									throw limitFailure("node_limit", 1_000_000);
								final var node = new NavigationNode(
									nodes.size(),
									position,
									NavigationNodeKind.LADDER
								);
								nodes.add(node);
								// Ladder nodes are indexed by the same column key as surface
								// nodes, so the edge pass can look up both kinds with one key.
								ladderColumns.computeIfAbsent(
									NavigationSampling.columnKey(
										position.x,
										position.z
									),
									key -> new ArrayList<>()
								).add(node);
							}
				});
			}

			final var adjacency =
				new ArrayList<List<NavigationEdge>>();
			// Door positions receive ids in first-seen order, and the key list becomes the graph's
			// door table, so an edge's portal ids index into it.
			final var doorIds = new LinkedHashMap<BlockPos, Integer>();
			var certifiedEdges = 0;
			var candidateEdges = 0L;
			for (final var origin : nodes) {
				if ((origin.id() & 0xFF) == 0 && Thread.currentThread().isInterrupted())
					throw new CancellationException();
				// The linked set removes nodes reached through several lookups and keeps candidate
				// order, and therefore edge order, stable.
				final var candidates = new LinkedHashSet<NavigationNode>();
				final var start = origin.position();
				final var exactColumn =
					start.x * 2d == Math.rint(start.x * 2d)
						&& start.z * 2d == Math.rint(start.z * 2d);
				// Lattice origins look up scanned columns along the axes, while off-lattice
				// origins look up destination-owned columns at the same offsets.
				for (final var direction : DIRECTIONS)
					for (var step = 1; step <= 3; ++step)
						candidates.addAll(
							(exactColumn
								? columns.getOrDefault(
									NavigationSampling.columnKey(
										start.x + direction[0] * step / 2d,
										start.z + direction[1] * step / 2d
									),
									List.of()
								)
								: ownerColumns.getOrDefault(
									new Column(
										start.x + direction[0] * step / 2d,
										start.z + direction[1] * step / 2d
									),
									List.of()
								))
						);
				// Off-lattice origins also take every scanned column in the 5x5 half-block grid
				// around their rounded position, which links them to the surrounding surface.
				if (start.x * 2d != Math.rint(start.x * 2d)
					|| start.z * 2d != Math.rint(start.z * 2d))
					for (var dx = -2; dx <= 2; ++dx)
						for (var dz = -2; dz <= 2; ++dz)
							candidates.addAll(columns.getOrDefault(
								NavigationSampling.columnKey(
									(Math.rint(start.x * 2d) + dx) / 2d,
									(Math.rint(start.z * 2d) + dz) / 2d
								),
								List.of()
							));
				// Every origin considers ladder nodes within two half-steps; ladder origins also
				// consider surface nodes there, so climbs can meet walkable ground.
				for (var dx = -2; dx <= 2; ++dx)
					for (var dz = -2; dz <= 2; ++dz) {
						final var key = NavigationSampling.columnKey(
							(Math.rint(start.x * 2d) + dx) / 2d,
							(Math.rint(start.z * 2d) + dz) / 2d
						);
						candidates.addAll(ladderColumns.getOrDefault(key, List.of()));
						if (origin.kind() == NavigationNodeKind.LADDER)
							candidates.addAll(columns.getOrDefault(key, List.of()));
					}
				// Nodes of any destination within 1.5 blocks horizontally are added; for lattice
				// destinations these are the scanned column's nodes.
				for (final var region : destinations)
					if (region != null
						&& Math.hypot(start.x - region.x(), start.z - region.z()) <= 1.5)
						candidates.addAll(ownerColumns.getOrDefault(
							new Column(region.x(), region.z()),
							List.of()
						));
				final var edges = new ArrayList<NavigationEdge>();
				for (final var target : candidates) {
					if (target.id() == origin.id()) continue;
					final var climbing =
						origin.kind() == NavigationNodeKind.LADDER
							|| target.kind() == NavigationNodeKind.LADDER;
					// Climb pairs more than 1.01 apart vertically or 1.5 apart horizontally are
					// dropped before they count as candidates.
					if (climbing)
						if (Math.abs(start.y - target.position().y) > 1.01
							|| Math.hypot(
								start.x - target.position().x,
								start.z - target.position().z
							)
							> 1.5)
							continue;
					++candidateEdges;
					final var walked =
						climbing
							? Optional.<List<Vec3>>empty()
							: walkability.walk(start, target.position());
					// JUMP is assigned whenever walking fails, even if the jump fails too; such
					// pairs are skipped once authorizedPath turns out empty.
					final var traversal =
						climbing
							? TraversalType.CLIMB
							: walked.isPresent()
								? TraversalType.WALK
								: TraversalType.JUMP;
					final var authorizedPath =
						climbing
							? walkability.climb(start, target.position())
							: walked.or(() -> walkability.jump(start, target.position()));
					if (authorizedPath.isEmpty()) continue;
					if (!NavigationBoundaryClearance.allows(
						boundary,
						start,
						authorizedPath.get()
					))
						continue;
					// Path length is summed from the start through each waypoint; for example,
					// waypoints (1,0,0) and (1,0,1) from the origin give 2.0.
					var distance = 0d;
					var previous = start;
					for (final var position : authorizedPath.get()) {
						distance += previous.distanceTo(position);
						previous = position;
					}
					// A zero-length walk or jump means the target coincides with the origin;
					// climbs are exempt from this rule.
					if (distance == 0d && !climbing) continue;
					final var portals = collision.doors(start, authorizedPath.get()).stream()
						.map(pos -> doorIds.computeIfAbsent(pos, ignored -> doorIds.size()))
						.toList();
					// The penalty is added to the path length, and the cost never drops below the
					// straight-line distance: a jump path of 1.2 costs 2.7, while a walk path of
					// 1.0 costs 1.0.
					final var traversalPenalty =
						traversal == TraversalType.CLIMB
							? 1d
							: traversal == TraversalType.JUMP ? 1.5d : 0d;
					distance = Math.max(
						distance + traversalPenalty,
						start.distanceTo(target.position())
					);
					edges.add(
						new NavigationEdge(
							origin.id(),
							target.id(),
							traversal,
							distance,
							authorizedPath.get(),
							portals
						)
					);
					// A 257th edge on one node fails compilation; the global total is checked only
					// after that.
					if (edges.size() > 256) throw limitFailure("edge_limit", 256);
					++certifiedEdges;
					if (certifiedEdges > 12_000_000)
						throw limitFailure("edge_limit", 12_000_000);
				}
				// Origins are visited in id order, so adjacency entry i holds the edges of node i.
				adjacency.add(List.copyOf(edges));
			}

			final var graph = new NavigationGraph(
				map.artifactRevision(),
				"standing-player-0.6x1.8-v5",
				nodes,
				adjacency,
				List.copyOf(doorIds.keySet())
			);
			// Destination validation runs before any shared performance counter is updated.
			NavigationGraphValidator.validateDestinations(graph, destinations);
			final var stats = new NavigationCompilationStats(
				geometry.sections().size(),
				geometry.sections().size() * 4_096L,
				scannedColumns.size(),
				candidateLandings,
				nodes.size(),
				candidateEdges,
				certifiedEdges,
				candidateEdges - certifiedEdges,
				collision.cacheEntries()
			);
			final var performance = PerformanceRegistry.shared;
			performance.add(
				PerformanceCounter.NAVIGATION_CANDIDATE_COLUMNS,
				scannedColumns.size()
			);
			performance.add(PerformanceCounter.NAVIGATION_VALID_LANDINGS, nodes.size());
			performance.add(PerformanceCounter.NAVIGATION_GRAPH_NODES, nodes.size());
			performance.add(PerformanceCounter.NAVIGATION_GRAPH_EDGES, certifiedEdges);
			return new Compilation(graph, stats);
		}
	}

	/**
	 * Builds an error-severity issue with code map.navigation.<code> and the limit as its single
	 * argument.
	 */
	private static MapCompilationException limitFailure(final String code, final int limit) {
		return new MapCompilationException(
			new ValidationIssue(
				IssueSeverity.ERROR,
				"map.navigation." + code,
				"navigation",
				List.of(Integer.toString(limit))
			)
		);
	}

	/**
	 * Keys destination columns by raw coordinates rather than the sampling key, so off-lattice
	 * positions stay distinct.
	 */
	private record Column(double x, double z) {
	}
}
