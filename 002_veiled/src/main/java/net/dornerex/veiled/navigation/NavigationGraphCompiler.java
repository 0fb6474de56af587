/*
 * Builds a navigation graph from captured map geometry in four phases: standing nodes from scanned
 * surface columns, extra nodes for required positions that lie off the half-block lattice,
 * climbing nodes on ladders and trapdoors, and then edges found by testing walk, jump or climb
 * routes from each node to nearby candidate nodes. Node ids equal their index in the shared nodes
 * list, and adjacency lists are appended in that same id order, so adjacency index and node id
 * always match. Door portals crossed by any route are numbered in first-seen order and shared by
 * all edges. The graph is then checked for mutually reachable destinations, and stats and
 * performance counters are recorded; interruption of the compiling thread ends the work with a
 * CancellationException.
 */
package net.dornerex.veiled.navigation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.Vec3;

public final class NavigationGraphCompiler {
    /**
     * Axis-aligned unit steps in x and z; the edge phase scales them by 1 to 3 half-blocks, giving
     * targets 0.5, 1.0 and 1.5 blocks away.
     */
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private NavigationGraphCompiler() {
    }

    /**
     * Same compilation as compileWithStats, keeping only the graph.
     */
    public static NavigationGraph compile(CapturedMapGeometry geometry) {
        return compileWithStats(geometry).graph();
    }

    public record Compilation(NavigationGraph graph, NavigationCompilationStats stats) {
    }

    /**
     * Runs under the NAVIGATION_COMPILE timer; throws MapCompilationException when node or edge
     * limits are exceeded or a required destination is unreachable.
     */
    public static Compilation compileWithStats(CapturedMapGeometry geometry) {
        try (PerformanceTimer.Scope timer = PerformanceTimer.start(PerformanceStage.NAVIGATION_COMPILE)) {
        NavigationCollisionSnapshot world = new NavigationCollisionSnapshot(geometry);
        // The 0.6 and 1.80 arguments match the "0.6x1.8" in the profile name recorded in the graph
        // below.
        WalkabilityEvaluator evaluator = new WalkabilityEvaluator(world, 0.6, 1.80);
        MapDefinition definition = geometry.definition();
        var nodes = new ArrayList<NavigationNode>();
        // Ground nodes grouped by the NavigationSampling key of the column they were scanned in.
        var groundColumns = new Long2ObjectOpenHashMap<List<NavigationNode>>();
        // Keyed by exact x and z doubles, so a lookup only hits when the coordinates are
        // identical.
        record Column(double x, double z) {
        }
        // Insertion-ordered so iteration over special columns is repeatable between runs.
        var specialColumns = new LinkedHashMap<Column, List<NavigationNode>>();
        long candidateLandings = 0;
        int processedColumns = 0;
        var columns = NavigationSurfaceScanner.scan(geometry, world);
        // Required positions: the day spawn when set, each slot's house and meeting seat, then
        // every execution position; null entries may remain and are skipped wherever the list is
        // read.
        var specialPositions = new ArrayList<PositionRegion>();
        if (definition.daySpawn() != null) specialPositions.add(definition.daySpawn());
        for (PlayerSlot slot : definition.playerSlots()) {
            specialPositions.add(slot.house());
            specialPositions.add(slot.meetingSeat());
        }
        specialPositions.addAll(definition.executionPositions());
        for (long columnKey : columns.keys()) {
            // The mask is zero at 0, 256, 512 and so on, so interruption is polled once every 256
            // columns.
            if ((processedColumns++ & 255) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            var column = new ArrayList<NavigationNode>();
            for (double surfaceY : columns.heights(columnKey)) {
                candidateLandings++;
                Vec3 position = new Vec3(NavigationSampling.x(columnKey), surfaceY, NavigationSampling.z(columnKey));
                if (evaluator.standing(position)) {
                    // Checked before adding, so the node list never grows past MAX_NODES.
                    if (nodes.size() == NavigationGraphValidator.MAX_NODES) {
                        throw limitFailure("node_limit", NavigationGraphValidator.MAX_NODES);
                    }
                    // Using the current size as id keeps id equal to list index.
                    NavigationNode node = new NavigationNode(nodes.size(), position);
                    nodes.add(node);
                    column.add(node);
                }
            }
            // Columns without any standing position still get an empty entry.
            groundColumns.put(columnKey, List.copyOf(column));
        }
        for (var requiredPosition : specialPositions) {
            if (requiredPosition == null) {
                continue;
            }
            var specialColumn = new Column(requiredPosition.x(), requiredPosition.z());
            if (specialColumns.containsKey(specialColumn)) continue;
            // Positions on the half-block lattice reuse the scanned ground column
            boolean gridAligned = requiredPosition.x() * 2.0 == Math.rint(requiredPosition.x() * 2.0)
                    && requiredPosition.z() * 2.0 == Math.rint(requiredPosition.z() * 2.0);
            // Example: x = 10.5 gives 21.0, equal to its rint, so the position reuses ground nodes
            // and adds none; x = 10.3 gives 20.6 against 21.0 and falls through to a dedicated
            // landing search.
            if (gridAligned) {
                specialColumns.put(specialColumn, groundColumns.getOrDefault(
                        NavigationSampling.columnKey(requiredPosition.x(), requiredPosition.z()), List.of()));
                continue;
            }
            var column = new ArrayList<NavigationNode>();
            // Searches landings from just above the geometry floor up to 1.81 below its top,
            // leaving room for the 1.80-tall body.
            for (Vec3 position : evaluator.landings(requiredPosition.x(), requiredPosition.z(),
                    geometry.getMinY() + 0.01, geometry.getMinY()
                            + geometry.getHeight() - 1.81)) {
                if (nodes.size() >= NavigationGraphValidator.MAX_NODES) {
                    throw limitFailure("node_limit", NavigationGraphValidator.MAX_NODES);
                }
                NavigationNode node = new NavigationNode(nodes.size(), position);
                nodes.add(node);
                column.add(node);
            }
            specialColumns.put(specialColumn, List.copyOf(column));
        }
        var ladderColumns = new Long2ObjectOpenHashMap<List<NavigationNode>>();
        var ladderPositions = new HashSet<Vec3>();
        // Sections are visited in ascending key order so ladder node ids come out the same on
        // every run regardless of map iteration order.
        for (long sectionLong : geometry.sections().keySet().stream().sorted().toList()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            SectionPos section = SectionPos.of(sectionLong);
            var snapshot = geometry.sections().get(sectionLong);
            snapshot.forEachState((x, y, z, state) -> {
                if (!(state.getBlock() instanceof LadderBlock) && !(state.getBlock() instanceof TrapDoorBlock)) {
                    return;
                }
                BlockPos pos = new BlockPos(section.minBlockX() + x,
                        section.minBlockY() + y, section.minBlockZ() + z);
                // Only ladder and trapdoor states reach here; the policy also looks at the block
                // underneath.
                if (!NavigationBlockPolicy.climbable(state, geometry.getBlockState(pos.below()))) {
                    return;
                }
                // Tested at the block centre, so a block outside the play area contributes no
                // climbing nodes.
                if (!definition.playArea().contains(pos.getX() + 0.5, pos.getZ() + 0.5)) return;
                // Samples 27 points at offsets 0, 0.5 and 1 on each axis; a block at (4, 64, 7)
                // yields x in 4, 4.5 and 5, so neighbouring blocks share their boundary points.
                for (int quartX = 0; quartX <= 2; quartX++) for (int quartY = 0; quartY <= 2; quartY++) for (int quartZ = 0; quartZ <= 2; quartZ++) {
                    Vec3 position = new Vec3(pos.getX() + quartX / 2.0,
                            pos.getY() + quartY / 2.0, pos.getZ() + quartZ / 2.0);
                    // add returns false for a point already sampled from a neighbouring block, and
                    // a point that failed the climbing test stays in the set, so no point is
                    // evaluated twice.
                    if (!ladderPositions.add(position) || !evaluator.climbing(position)) continue;
                    if (nodes.size() >= NavigationGraphValidator.MAX_NODES) throw limitFailure("node_limit", NavigationGraphValidator.MAX_NODES);
                    NavigationNode node = new NavigationNode(nodes.size(), position, NavigationNodeKind.LADDER);
                    nodes.add(node);
                    // Ladder nodes are grouped by column so the edge phase can find them by x and
                    // z.
                    ladderColumns.computeIfAbsent(NavigationSampling.columnKey(position.x, position.z), ignored -> new ArrayList<>()).add(node);
                }
            });
        }
        var adjacency = new ArrayList<List<NavigationEdge>>();
        // Door position to portal index in first-seen order; its key list becomes the graph's
        // portal list, so each index is that door's position in the list.
        var portalIndexes = new LinkedHashMap<BlockPos, Integer>();
        int edgeCount = 0;
        long candidateEdges = 0;
        // Sources are processed in id order and each appends exactly one adjacency list, keeping
        // adjacency.get(id) aligned with the node.
        for (NavigationNode source : nodes) {
            if ((source.id() & 255) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            // Overlapping lookups return the same nodes; the linked set removes duplicates while
            // keeping a repeatable order.
            var targets = new LinkedHashSet<NavigationNode>();
            Vec3 origin = source.position();
            // Lattice sources look for ground columns at the stepped offsets; off-lattice sources
            // can only match special columns at exactly those offsets.
            boolean baseGridAligned = origin.x * 2.0 == Math.rint(origin.x * 2.0) && origin.z * 2.0 == Math.rint(origin.z * 2.0);
            for (int[] direction : DIRECTIONS) {
                for (int distance = 1; distance <= 3; distance++) {
                    double targetX = origin.x + direction[0] * distance / 2.0;
                    double targetZ = origin.z + direction[1] * distance / 2.0;
                    targets.addAll(baseGridAligned
                            ? groundColumns.getOrDefault(NavigationSampling.columnKey(targetX, targetZ), List.of())
                            : specialColumns.getOrDefault(new Column(targetX, targetZ), List.of()));
                }
            }
            // Off-lattice sources also reach ground nodes in a 5 by 5 half-block window around
            // their rounded lattice point; for x = 10.3, rint(20.6) = 21 and the window spans x =
            // 9.5 to 11.5.
            if (origin.x * 2.0 != Math.rint(origin.x * 2.0) || origin.z * 2.0 != Math.rint(origin.z * 2.0)) {
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    targets.addAll(groundColumns.getOrDefault(NavigationSampling.columnKey((Math.rint(origin.x * 2.0) + dx) / 2.0, (Math.rint(origin.z * 2.0) + dz) / 2.0), List.of()));
                }
            }
            // Every source considers ladder nodes in the same window, and ladder sources
            // additionally consider ground nodes there, so climbing links work in both directions.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                long key = NavigationSampling.columnKey((Math.rint(origin.x * 2.0) + dx) / 2.0, (Math.rint(origin.z * 2.0) + dz) / 2.0);
                targets.addAll(ladderColumns.getOrDefault(key, List.of()));
                if (source.kind() == NavigationNodeKind.LADDER) targets.addAll(groundColumns.getOrDefault(key, List.of()));
            }
            // A source within 1.5 blocks horizontally of a required position also links to that
            // position's column, which for aligned positions is the ground column.
            for (var position : specialPositions) {
                if (position != null && Math.hypot(origin.x - position.x(), origin.z - position.z()) <= 1.5) {
                    targets.addAll(specialColumns.getOrDefault(new Column(position.x(), position.z()), List.of()));
                }
            }
            var validEdges = new ArrayList<NavigationEdge>();
            for (NavigationNode target : targets) {
                if (target.id() == source.id()) continue;
                // Any edge touching a ladder node is a climb, and only targets within 1.01
                // vertically and 1.5 horizontally are attempted.
                boolean verticalTransition = source.kind() == NavigationNodeKind.LADDER || target.kind() == NavigationNodeKind.LADDER;
                if (verticalTransition && (Math.abs(origin.y - target.position().y) > 1.01
                        || Math.hypot(origin.x - target.position().x, origin.z - target.position().z) > 1.5)) {
                    continue;
                }
                // Counts targets passing the filter; the stats report candidateEdges minus
                // edgeCount as rejected.
                candidateEdges++;
                Optional<List<Vec3>> walk = verticalTransition ? Optional.empty() : evaluator.walk(origin, target.position());
                // Walking is tried first and a jump only when no walk exists, so the traversal
                // type follows from whether the walk succeeded.
                TraversalType traversal = verticalTransition ? TraversalType.CLIMB : walk.isPresent() ? TraversalType.WALK : TraversalType.JUMP;
                Optional<List<Vec3>> route = verticalTransition ? evaluator.climb(origin, target.position())
                        : walk.or(() -> evaluator.jump(origin, target.position()));
                if (route.isEmpty()) continue;
                // Length is the polyline from the origin through every waypoint.
                double length = 0;
                Vec3 previous = origin;
                for (Vec3 waypoint : route.get()) {
                    length += previous.distanceTo(waypoint);
                    previous = waypoint;
                }
                // A zero-length walk or jump is dropped, while a zero-length climb is kept.
                if (length == 0 && !verticalTransition) continue;
                List<Integer> usedPortals = world.doors(origin, route.get()).stream()
                        .map(portal -> portalIndexes.computeIfAbsent(
                                portal, ignored -> portalIndexes.size())).toList();
                // Climbs add 1.0 and jumps 1.5; the cost is never below the straight-line
                // distance, which the validator requires. Example: a jump route 1.2 long costs
                // 2.7, a walk of 1.0 between nodes 1.0 apart costs 1.0.
                double transitionPenalty = traversal == TraversalType.CLIMB ? 1.0
                        : traversal == TraversalType.JUMP ? 1.5 : 0.0;
                validEdges.add(new NavigationEdge(source.id(), target.id(),
                        traversal, Math.max(length + transitionPenalty, origin.distanceTo(target.position())), route.get(), usedPortals));
                // Per-node cap of 256 edges, the same limit validate enforces.
                if (validEdges.size() > 256) {
                    throw limitFailure("edge_limit", 256);
                }
                edgeCount++;
                // edgeCount is incremented before the comparison, so the failure fires on edge
                // MAX_EDGES + 1.
                if (edgeCount > NavigationGraphValidator.MAX_EDGES) {
                    throw limitFailure("edge_limit", NavigationGraphValidator.MAX_EDGES);
                }
            }
            adjacency.add(List.copyOf(validEdges));
        }
        // The profile string must equal the one validate accepts.
        NavigationGraph graph = new NavigationGraph(definition.revision(),
                "standing-player-0.6x1.8-v5", nodes, adjacency, List.copyOf(portalIndexes.keySet()));
        NavigationGraphValidator.validateDestinations(graph, specialPositions);
        // Each section is counted as 4096 blocks (16 cubed).
        var stats = new NavigationCompilationStats(geometry.sections().size(),
                geometry.sections().size() * 4096L, columns.size(), candidateLandings,
                nodes.size(), candidateEdges, edgeCount, candidateEdges - edgeCount, world.cacheEntries());
        PerformanceRegistry performance = PerformanceRegistry.shared;
        performance.add(PerformanceCounter.NAVIGATION_CANDIDATE_COLUMNS, columns.size());
        performance.add(PerformanceCounter.NAVIGATION_VALID_LANDINGS, nodes.size());
        performance.add(PerformanceCounter.NAVIGATION_GRAPH_NODES, nodes.size());
        performance.add(PerformanceCounter.NAVIGATION_GRAPH_EDGES, edgeCount);
        return new Compilation(graph, stats);
        }
    }

    /**
     * Returns rather than throws so callers can write throw limitFailure(...); the limit is passed
     * as the issue's only argument under the key "map.navigation." plus the code.
     */
    private static MapCompilationException limitFailure(String code, int limit) {
        return new MapCompilationException(new ValidationIssue(
                IssueSeverity.ERROR, "map.navigation." + code, "navigation",
                List.of(Integer.toString(limit))));
    }

}
