/*
 * Compiles a block snapshot into a sealed acoustic topology. compile rebuilds a grid over the same
 * extent, classifies each cell inside the map's play area, collects border positions and portal
 * descriptors, and seals the grid. It then resolves portal boundaries, builds rooms, repeats
 * redundant-boundary removal and room rebuilding until none is removed, and finally validates door
 * geometry on the result. Block states come from the flat cells array when it is non-null,
 * otherwise from section snapshots keyed by section position. Thread interruption is checked
 * during classification and between rebuilds and ends compilation with CancellationException.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticSectionSnapshot;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticClassifier;
import net.dornerex.veiled.map.model.MapDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

/** Compiles an acoustic snapshot into classified cells, portals and rooms. */
public final class AcousticTopologyCompiler {
    private AcousticTopologyCompiler() {}

    public static AcousticTopology compile(MapDefinition map,
                                           AcousticGrid bounds,
                                           Map<Long, AcousticSectionSnapshot> sections,
                                           BlockState[] cells) {
        // The new grid spans the coordinates of bounds' first and last cells, so its indexes line
        // up with the cells array.
        int last = bounds.cellCount() - 1;
        AcousticGrid grid = new AcousticGrid(bounds.xAt(0), bounds.xAt(last), bounds.yAt(0), bounds.yAt(last),
                bounds.zAt(0), bounds.zAt(last));
        ArrayList<BlockPos> borders = new ArrayList<>();
        ArrayList<PortalDescriptor> portals = new ArrayList<>();
        AcousticClassifier classifier = new AcousticClassifier();
        long started = System.nanoTime();
        for (int index = 0; index < grid.cellCount(); index++) {
            // Interruption is polled once every 4096 cells to keep the check cheap.
            if ((index & 0xFFF) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            int x = grid.xAt(index);
            int y = grid.yAt(index);
            int z = grid.zAt(index);
            // Cells outside the play area are never classified and never yield borders or portals.
            if (!map.playArea().contains(x, z)) {
                continue;
            }
            // Without a flat array the state comes from a 16-block section; x >> 4 floors, so x =
            // 37 maps to section 2 and x = -1 to section -1.
            BlockState state = cells == null
                    ? sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4)).stateAt(x, y, z)
                    : cells[index];
            AcousticCellType type = classifier.classify(state);
            grid.set(index, type);
            if (type == AcousticCellType.ROOM_BORDER) {
                borders.add(new BlockPos(x, y, z));
            }
            if (type == AcousticCellType.PORTAL) {
                portals.add(PortalDescriptor.capture(new BlockPos(x, y, z), state));
            }
        }
        grid.seal();
        // Shared by boundary resolution and door validation; a position outside the grid fails
        // with the door_outside_bounds code.
        Function<BlockPos, BlockState> stateAt = pos -> {
            int cellIndex = grid.index(pos);
            if (cellIndex < 0) {
                throw PortalBoundaryCompiler.failure("door_outside_bounds", pos);
            }
            return cells == null
                    ? sections.get(SectionPos.asLong(pos)).stateAt(pos.getX(), pos.getY(), pos.getZ())
                    : cells[cellIndex];
        };
        PortalBoundaryCompiler.resolve(map, grid, portals, stateAt);
        PerformanceRegistry.shared.record(PerformanceStage.ACOUSTIC_CLASSIFY, System.nanoTime() - started);
        Veiled.LOGGER.info("Map {} acoustic classification completed in {} ms", map.id(), (System.nanoTime() - started) / 1_000_000.0);
        started = System.nanoTime();
        NightRoomIndex rooms = NightRoomIndexBuilder.buildAll(grid,
                new PublishedAcousticGeometry(grid, portals));
        // Each time a removal is reported, rooms are rebuilt against the current portals list,
        // because room shapes depend on which boundaries remain.
        while (PortalBoundaryCompiler.removeRedundantBoundaries(portals, rooms)) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            rooms = NightRoomIndexBuilder.buildAll(grid,
                    new PublishedAcousticGeometry(grid, portals));
        }
        PerformanceRegistry.shared.record(PerformanceStage.ACOUSTIC_BUILD_ROOMS, System.nanoTime() - started);
        Veiled.LOGGER.info("Map {} room construction completed in {} ms", map.id(),
                (System.nanoTime() - started) / 1_000_000.0);
        AcousticTopology topology = new AcousticTopology(grid, rooms, borders, portals);
        // Runs on the finished topology, so door checks see the final rooms and portal
        // connections.
        DoorBoundaryValidator.validate(map, topology, stateAt);
        return topology;
    }

}
