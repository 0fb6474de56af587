/*
 * Compiles one map's acoustic topology in two stages. While SCANNING, step reads block states on
 * the calling thread in bounded slices, either through an AcousticSnapshotCapture that copies
 * whole sections or cell by cell into an array; when reading finishes, startCompiler hands the
 * data to a worker executor that builds the topology and, per the navigation mode, a navigation
 * graph. While BUILDING_ROOMS, poll or step checks the worker result and completes the public
 * future as COMPLETE; a runtime failure makes it FAILED and cancel makes it CANCELLED.
 */
package net.dornerex.veiled.acoustic;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PublicationReport;
import net.dornerex.veiled.map.CircularPlayArea;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.VerticalPlayBounds;
import net.dornerex.veiled.navigation.CapturedMapGeometry;
import net.dornerex.veiled.navigation.NavigationGraphCompiler;
import net.dornerex.veiled.navigation.NavigationPublicationMode;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class AcousticCompilationJob {
    private final MapDefinition map;
    private final Function<BlockPos, BlockState> blockState;
    private final AcousticGrid grid;
    /**
     * Set only by the ServerLevel constructor; when null the job scans cell by cell into cells
     * instead.
     */
    private AcousticSnapshotCapture capture;
    /**
     * One entry per grid cell in per-cell mode; set to null once handed to the compiler.
     */
    private BlockState[] cells;
    public enum Phase { SCANNING, BUILDING_ROOMS, COMPLETE, FAILED, CANCELLED }
    private final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
    private final CompletableFuture<AcousticTopology> future = new CompletableFuture<>();
    private Phase phase = Phase.SCANNING;
    /**
     * Next grid index in per-cell mode; in capture mode only an estimate recomputed from capture
     * progress.
     */
    private int scanIndex;
    private CompletableFuture<Compiled> roomFuture;
    private Future<?> roomTask;
    private final Executor worker;
    private record Compiled(MapCompilationResult result,
                             PublicationReport report) {}
    private final long captureStarted = System.nanoTime();
    private NavigationPublicationMode navigationMode = NavigationPublicationMode.DISABLED;

    public AcousticCompilationJob(ServerLevel level, MapDefinition map) {
        this(level, map, ForkJoinPool.commonPool());
    }

    public AcousticCompilationJob(ServerLevel level, MapDefinition map, Executor worker) {
        this(level, map, worker, false);
    }

    public AcousticCompilationJob(ServerLevel level, MapDefinition map, Executor worker,
                                  boolean compileNavigation) {
        this(level, map, worker,
                compileNavigation
                        ? NavigationPublicationMode.REQUIRED
                        : NavigationPublicationMode.DISABLED);
    }

    public AcousticCompilationJob(ServerLevel level, MapDefinition map, Executor worker,
                                  NavigationPublicationMode navigationMode) {
        // Any read through this function from a thread other than the server thread throws.
        this(map, pos -> {
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("Acoustic compilation requires the server thread");
            }
            return level.getBlockState(pos);
        }, level.getMinY(), level.getMaxY(), worker, false);
        this.capture = new AcousticSnapshotCapture(level, grid, map.playArea());
        this.navigationMode = navigationMode;
        this.cells = null;
    }

    /**
     * These package-private constructors scan through the given function into a per-cell array;
     * the default executor runs the compilation inline on the calling thread.
     */
    AcousticCompilationJob(MapDefinition map, Function<BlockPos, BlockState> blockState,
                           int worldMinY, int worldMaxY) {
        this(map, blockState, worldMinY, worldMaxY, Runnable::run);
    }

    AcousticCompilationJob(MapDefinition map, Function<BlockPos, BlockState> blockState,
                           int worldMinY, int worldMaxY, Executor worker) {
        this(map, blockState, worldMinY, worldMaxY, worker, true);
    }

    private AcousticCompilationJob(MapDefinition map, Function<BlockPos, BlockState> blockState,
                                   int worldMinY, int worldMaxY,
                                   Executor worker, boolean captureCells) {
        this.map = map;
        this.blockState = blockState;
        this.worker = worker;
        CircularPlayArea area = map.playArea();
        VerticalPlayBounds bounds = map.verticalBounds().clampedTo(worldMinY, worldMaxY);
        // The grid spans the square around the circular play area, floored per side: centre x 10.5
        // with radius 4 gives x 6 to 14; Y comes from the vertical bounds clamped to the world
        // limits.
        this.grid = new AcousticGrid(
                Mth.floor(area.centerX() - area.radius()),
                Mth.floor(area.centerX() + area.radius()),
                bounds.minY(), bounds.maxY(),
                Mth.floor(area.centerZ() - area.radius()),
                Mth.floor(area.centerZ() + area.radius()));
        this.cells = captureCells ? new BlockState[grid.cellCount()] : null;
    }

    public CompletableFuture<AcousticTopology> future() {
        return future;
    }

    public Phase phase() {
        return phase;
    }

    public AcousticCompilationProgress progress() {
        return capture == null
                ? new AcousticCompilationProgress(phase, scanIndex, grid.cellCount())
                : new AcousticCompilationProgress(phase, 0, grid.cellCount(),
                        capture.processedSections(), capture.copiedSections(),
                        capture.reusedSections(), capture.totalSections());
    }

    long capturedWork() {
        // Reported in cells so the coordinator can subtract it from its cell budget; each copied
        // section counts as 4096.
        return capture == null ? scanIndex : (long) capture.copiedSections() * 4096L;
    }

    public record CaptureWork(int copiedSections, long elapsedNanos) {}

    public CaptureWork captureStep(int sections, long nanos) {
        int before = capture == null ? 0 : capture.copiedSections();
        long started = System.nanoTime();
        // Skipped unless scanning with positive limits, because AcousticCompilationBudget rejects
        // zero or negative values; 3 sections become a 12288-cell budget.
        if (phase == Phase.SCANNING && sections > 0 && nanos > 0) {
            step(new AcousticCompilationBudget(
                    (int) Math.min(Integer.MAX_VALUE, (long) sections * 4096L), nanos));
        }
        return new CaptureWork((capture == null ? 0 : capture.copiedSections()) - before,
                System.nanoTime() - started);
    }

    public void poll() {
        // The 1-cell, 1-nanosecond budget only satisfies validation; the BUILDING_ROOMS branch
        // ignores it.
        if (phase == Phase.BUILDING_ROOMS) step(new AcousticCompilationBudget(1, 1));
    }

    public void step(AcousticCompilationBudget budget) {
        // Once the future is completed, failed or cancelled, further steps do nothing.
        if (future.isDone()) return;
        try {
            switch (phase) {
                case SCANNING -> scan(budget);
                case BUILDING_ROOMS -> {
                    if (roomFuture.isDone()) {
                        // join rethrows a worker failure as an unchecked exception, which the
                        // catch below turns into FAILED.
                        var compiled = roomFuture.join();
                        var topology = compiled.result().topology();
                        PerformanceRegistry.shared.retainPublication(compiled.report());
                        // An optional navigation failure only logs a warning; the acoustic
                        // topology is still delivered.
                        if (compiled.result().optionalNavigationFailure() != null) {
                            Veiled.LOGGER.warn(
                                    "Optional navigation compilation failed for {}@{}: {}",
                                    map.id(), map.revision(),
                                    compiled.result().optionalNavigationFailure());
                        }
                        phase = Phase.COMPLETE;
                        future.complete(topology);
                    }
                }
                default -> {
                }
            }
        } catch (RuntimeException failure) {
            phase = Phase.FAILED;
            future.completeExceptionally(failure);
        }
    }

    private void scan(AcousticCompilationBudget budget) {
        long started = System.nanoTime();
        if (capture != null) {
            boolean complete = capture.step(budget);
            scanIndex = (int) (capture.progress() * grid.cellCount());
            if (complete) startCompiler();
            return;
        }
        int remaining = budget.maxScanCells();
        // Each iteration spends one unit of the cell budget, even for cells outside the circular
        // area, which are skipped and left null.
        while (remaining-- > 0 && scanIndex < grid.cellCount()
                && System.nanoTime() - started < budget.scanNanosPerTick()) {
            int index = scanIndex++;
            int x = grid.xAt(index), y = grid.yAt(index), z = grid.zAt(index);
            if (!map.playArea().contains(x, z)) continue;
            mutable.set(x, y, z);
            BlockState state = blockState.apply(mutable);
            cells[index] = state;
        }
        // Compilation starts in the same call that reads the last cell.
        if (scanIndex == grid.cellCount()) startCompiler();
    }

    private void startCompiler() {
        Veiled.LOGGER.info("Map {} section capture completed in {} ms", map.id(),
                (System.nanoTime() - captureStarted) / 1000000.0);
        Map<Long, AcousticSectionSnapshot> sections = capture == null
                ? Map.of() : capture.finish();
        // Copied into locals so the worker task never reads this job's fields, which change right
        // after submission.
        BlockState[] capturedCells = cells;
        MapDefinition definition = map;
        AcousticGrid bounds = grid;
        NavigationPublicationMode policy = navigationMode;
        long captureWall = System.nanoTime() - captureStarted;
        int copied = capture == null ? 0 : capture.copiedSections();
        int reused = capture == null ? 0 : capture.reusedSections();
        long submitted = System.nanoTime();
        CompletableFuture<Compiled> completion = new CompletableFuture<>();
        // Assigned before execution because an inline executor can finish the task before execute
        // returns.
        roomFuture = completion;
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                long workerStarted = System.nanoTime();
                AcousticTopology topology = AcousticTopologyCompiler.compile(
                        definition, bounds, sections, capturedCells);
                long acousticFinished = System.nanoTime();
                MapCompilationResult result = MapCompilationResult.compile(
                        topology,
                        capturedCells == null
                                ? policy : NavigationPublicationMode.DISABLED,
                        () -> NavigationGraphCompiler.compileWithStats(
                                new CapturedMapGeometry(
                                        definition, sections)));
                // Timings are capture wall time, queue wait before the worker started, acoustic
                // compile time and navigation time.
                PublicationReport report = new PublicationReport(
                        definition.id(), definition.revision(), captureWall,
                        workerStarted - submitted,
                        acousticFinished - workerStarted,
                        System.nanoTime() - acousticFinished,
                        copied, reused,
                        result.navigation() == null
                                ? null : result.navigation().stats(),
                        0L,
                        result.optionalNavigationFailure(),
                        0L,
                        false);
                completion.complete(new Compiled(result, report));
            } catch (Throwable failure) {
                completion.completeExceptionally(failure);
            }
            return null;
        });
        roomTask = task;
        // The wrapper records how long the task waited in the executor queue before running.
        worker.execute(() -> {
            PerformanceRegistry.shared.recordQueueWait(
                    PerformanceStage.ACOUSTIC_CLASSIFY,
                    System.nanoTime() - submitted);
            task.run();
        });
        cells = null;
        // The phase changes after submission, so even an inline compilation is collected by the
        // next poll, not in this call.
        phase = Phase.BUILDING_ROOMS;
    }

    public void cancel() {
        if (future.isDone()) return;
        phase = Phase.CANCELLED;
        // Interrupts a running worker task; a late result is then ignored because both futures are
        // already done.
        if (roomTask != null) roomTask.cancel(true);
        if (roomFuture != null) roomFuture.cancel(false);
        future.completeExceptionally(
                new CancellationException("Acoustic runtime released"));
    }
}
