/*
 * Compiles one map's acoustic topology in phases driven by repeated step calls. While SCANNING,
 * each call captures a slice of the map under the given budget. The public constructors capture
 * level sections through an AcousticSnapshotCapture; the package-private ones read cells one by
 * one through a block-state function into an array. When the scan ends, startCompiler hands the
 * captured data to the worker executor, which builds the topology, navigation and optional
 * publication validation. In BUILDING_ROOMS, step only checks that result and completes future on
 * the caller's thread. Failures and cancel end in FAILED or CANCELLED. workerFinished completes
 * once no worker task is running or will run.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.EnumSet;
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
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopologyCompiler;
import net.dornerex.veiled.infrastructure.navigation.compilation.CapturedMapGeometry;
import net.dornerex.veiled.infrastructure.navigation.compilation.NavigationGraphCompiler;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationPublicationMode;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class AcousticCompilationJob {
    public enum Phase {
        SCANNING,
        BUILDING_ROOMS,
        COMPLETE,
        FAILED,
        CANCELLED
    }

    private final MapDefinition map;
    private boolean validateForPublication;
    /**
     * Read only by the cell-by-cell scan path.
     */
    private final Function<BlockPos, BlockState> blockState;
    private final AcousticGrid grid;
    private AcousticSnapshotCapture capture;
    /**
     * One slot per grid cell on the cell path; null on the capture path and after hand-off to the
     * worker.
     */
    private BlockState[] cells;
    private final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
    private final CompletableFuture<AcousticTopology> future = new CompletableFuture<>();
    private Phase phase = Phase.SCANNING;
    /**
     * Next grid index to read on the cell path; on the capture path it is derived from the
     * capture's progress.
     */
    private int scanIndex;
    private CompletableFuture<Compiled> roomFuture;
    private record Compiled(MapCompilationResult result, PublicationReport report) {}
    /**
     * Completed by the worker wrapper's finally block, or directly when no worker task exists, so
     * owners can wait until background work has stopped.
     */
    private final CompletableFuture<Void> workerFinished = new CompletableFuture<>();
    private Future<?> roomTask;
    private final Executor worker;
    private final long captureStarted = System.nanoTime();

    public AcousticCompilationJob(ServerLevel level, MapDefinition map) {
        this(level, map, ForkJoinPool.commonPool());
    }

    public AcousticCompilationJob(ServerLevel level, MapDefinition map, Executor worker) {
        this(level, map, worker, false);
    }

    private NavigationPublicationMode navigationMode =
            NavigationPublicationMode.DISABLED;

    public AcousticCompilationJob(
            ServerLevel level,
            MapDefinition map,
            Executor worker,
            boolean compileNavigation) {
        this(level, map, worker, compileNavigation
                ? NavigationPublicationMode.REQUIRED
                : NavigationPublicationMode.DISABLED);
    }

    public AcousticCompilationJob(
            ServerLevel level,
            MapDefinition map,
            Executor worker,
            NavigationPublicationMode navigationMode) {
        // The block-state reader throws when called off the server thread. Passing false leaves
        // the cell array unallocated, and the section capture set below drives the scan instead.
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

    AcousticCompilationJob(
            MapDefinition map,
            Function<BlockPos, BlockState> blockState,
            int worldMinY,
            int worldMaxY) {
        // Runnable::run executes the worker task inline inside startCompiler, so the result is
        // already done at the next step.
        this(map, blockState, worldMinY, worldMaxY, Runnable::run);
    }

    AcousticCompilationJob(
            MapDefinition map,
            Function<BlockPos, BlockState> blockState,
            int worldMinY,
            int worldMaxY,
            Executor worker) {
        this(map, blockState, worldMinY, worldMaxY, worker, true);
    }

    private AcousticCompilationJob(
            MapDefinition map,
            Function<BlockPos, BlockState> blockState,
            int worldMinY,
            int worldMaxY,
            Executor worker,
            boolean captureCells) {
        this.map = map;
        this.blockState = blockState;
        this.worker = worker;
        PlayArea area = map.playArea();
        // The vertical range is the map's vertical bounds passed through clampedTo with the
        // world's Y limits; horizontal limits are the play area bounds floored to block
        // coordinates.
        VerticalPlayBounds bounds = map.verticalBounds().clampedTo(worldMinY, worldMaxY);
        this.grid = new AcousticGrid(
                Mth.floor(area.bounds().minX()),
                Mth.floor(area.bounds().maxX()),
                bounds.minY(),
                bounds.maxY(),
                Mth.floor(area.bounds().minZ()),
                Mth.floor(area.bounds().maxZ()));
        this.cells = captureCells ? new BlockState[grid.cellCount()] : null;
    }

    /**
     * Phase stays SCANNING until startCompiler reads this flag, so it can be changed at any point
     * before the scan finishes.
     */
    public AcousticCompilationJob validateForPublication(boolean value) {
        if (phase != Phase.SCANNING) {
            throw new IllegalStateException("Compilation already started");
        }
        validateForPublication = value;
        return this;
    }

    public CompletableFuture<AcousticTopology> future() { return future; }
    public CompletableFuture<Void> workerFinished() {
        return workerFinished.copy();
    }
    public Phase phase() { return phase; }
    public AcousticCompilationProgress progress() {
        // The cell path reports cells read out of all cells; the capture path reports section
        // counters and leaves the cell index at 0.
        return capture == null
                ? new AcousticCompilationProgress(phase, scanIndex, grid.cellCount())
                : new AcousticCompilationProgress(
                        phase, 0, grid.cellCount(), capture.processedSections(), capture.copiedSections(),
                        capture.reusedSections(), capture.totalSections());
    }

    long capturedWork() {
        // Used by the coordinator to charge its cell budget: cells read, or copied sections times
        // 4096 cells.
        return capture == null ? scanIndex : capture.copiedSections() * 4096L;
    }

    public record CaptureWork(int copiedSections, long elapsedNanos) {}

    /**
     * Budgets in sections rather than cells; e.g. 3 sections become a 12288-cell budget. Returns
     * the sections copied and the time spent during this call; non-positive inputs or any phase
     * other than SCANNING do no work.
     */
    public CaptureWork captureStep(int sections, long nanos) {
        int before = capture == null ? 0 : capture.copiedSections();
        long started = System.nanoTime();
        if (phase == Phase.SCANNING && sections > 0 && nanos > 0) {
            step(new AcousticCompilationBudget((int) Math.min(Integer.MAX_VALUE,
                    (long) sections * 4096L), nanos));
        }
        return new CaptureWork(
                capture == null ? 0 : capture.copiedSections() - before,
                System.nanoTime() - started);
    }

    public void poll() {
        // The BUILDING_ROOMS branch ignores the budget, so the smallest valid one is passed.
        if (phase == Phase.BUILDING_ROOMS) step(new AcousticCompilationBudget(1, 1));
    }

    public void step(AcousticCompilationBudget budget) {
        // Once completed, failed or cancelled, further calls do nothing.
        if (future.isDone()) return;
        try {
            switch (phase) {
                case SCANNING -> scan(budget);
                case BUILDING_ROOMS -> {
                    if (roomFuture.isDone()) {
                        // roomFuture is already done, so join does not block; a failed or
                        // cancelled worker result makes join throw a RuntimeException, which the
                        // catch below turns into FAILED.
                        Compiled compiled = roomFuture.join();
                        AcousticTopology topology = compiled.result().topology();
                        PerformanceRegistry.shared.retainPublication(compiled.report());
                        if (compiled.result().optionalNavigationFailure() != null) {
                            Veiled.LOGGER.warn(
                                    "Optional navigation compilation failed for {}@{}: {}",
                                    map.id(),
                                    map.revision(),
                                    compiled.result().optionalNavigationFailure());
                        }
                        // Phase is set before completion so callbacks see COMPLETE.
                        phase = Phase.COMPLETE;
                        future.complete(topology);
                    }
                }
                default -> {}
            }
        } catch (RuntimeException failure) {
            phase = Phase.FAILED;
            // Without a worker task nothing else would complete workerFinished; with one, the
            // worker wrapper's finally does it.
            if (roomTask == null) workerFinished.complete(null);
            future.completeExceptionally(failure);
        }
    }

    private void scan(AcousticCompilationBudget budget) {
        long started = System.nanoTime();
        if (capture != null) {
            boolean complete = capture.step(budget);
            // scanIndex follows the capture's progress scaled to the cell count; capturedWork
            // counts copied sections instead.
            scanIndex = (int) (capture.progress() * grid.cellCount());
            if (complete) startCompiler();
            return;
        }
        int remaining = budget.maxScanCells();
        // Stops when cells in the budget, grid cells or time run out; e.g. a budget of 3 reads at
        // most indices i, i+1 and i+2. Time is checked before each read, so an already spent time
        // budget reads nothing.
        while (remaining-- > 0
                && scanIndex < grid.cellCount()
                && System.nanoTime() - started < budget.scanNanosPerTick()) {
            int index = scanIndex++;
            int x = grid.xAt(index);
            int y = grid.yAt(index);
            int z = grid.zAt(index);
            // Cells outside the play area's horizontal shape stay null but still advance scanIndex
            // and use up budget.
            if (!map.playArea().contains(x, z)) continue;
            mutable.set(x, y, z);
            BlockState state = blockState.apply(mutable);
            cells[index] = state;
        }
        if (scanIndex == grid.cellCount()) startCompiler();
    }

    private void startCompiler() {
        Veiled.LOGGER.info("Map {} section capture completed in {} ms",
                map.id(), (System.nanoTime() - captureStarted) / 1_000_000.0);
        // The cell path has no sections and passes an empty map.
        Map<Long, AcousticSectionSnapshot> sections = capture == null ? Map.of() : capture.finish();
        // Fields are copied to locals so the worker never reads job fields that the server thread
        // changes afterwards, such as cells being cleared.
        BlockState[] capturedCells = cells;
        MapDefinition definition = map;
        AcousticGrid bounds = grid;
        NavigationPublicationMode policy = navigationMode;
        boolean validatePublication = validateForPublication;
        // Capture wall time and the submission timestamp feed the PublicationReport timings.
        long captureWall = System.nanoTime() - captureStarted;
        int copied = capture == null ? 0 : capture.copiedSections();
        int reused = capture == null ? 0 : capture.reusedSections();
        long submitted = System.nanoTime();
        CompletableFuture<Compiled> completion = new CompletableFuture<>();
        roomFuture = completion;
        // Wrapped in a FutureTask so cancel can interrupt it; every Throwable, including compile
        // errors, goes into completion instead of escaping the worker.
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                long workerStarted = System.nanoTime();
                EnumSet<ValidationPass> completed = EnumSet.noneOf(ValidationPass.class);
                AcousticTopology topology;
                try {
                    topology = AcousticTopologyCompiler.compile(
                            definition, bounds, sections, capturedCells);
                } catch (MapCompilationException compileFailure) {
                    // withCoverage records the failing pass together with the passes finished
                    // before it.
                    throw compileFailure.withCoverage(ValidationPass.TOPOLOGY, completed);
                }
                completed.add(ValidationPass.TOPOLOGY);
                long acousticFinished = System.nanoTime();

                MapCompilationResult result;
                try {
                    result = MapCompilationResult.compile(
                            topology,
                            capturedCells == null
                                    ? policy
                                    : NavigationPublicationMode.DISABLED,
                            () -> NavigationGraphCompiler.compileWithStats(
                                    new CapturedMapGeometry(definition, sections)));
                } catch (MapCompilationException compileFailure) {
                    throw compileFailure.withCoverage(ValidationPass.NAVIGATION, completed);
                }
                // NAVIGATION counts as covered only when a navigation result was produced.
                if (result.navigation() != null) completed.add(ValidationPass.NAVIGATION);

                if (validatePublication) {
                    ValidationReport validation =
                            new AcousticMapValidator().validate(definition, result.topology());
                    if (!validation.valid()) {
                        throw new MapCompilationException(validation.issues())
                                .withCoverage(
                                        ValidationPass.ACOUSTIC_VALIDATION,
                                        completed);
                    }
                }

                // Timings in order: capture wall time, queue wait from submission to worker start,
                // topology compile, then navigation and validation together.
                PublicationReport report = new PublicationReport(
                        definition.id(), definition.revision(), captureWall,
                        workerStarted - submitted,
                        acousticFinished - workerStarted,
                        System.nanoTime() - acousticFinished,
                        copied, reused,
                        result.navigation() == null ? null : result.navigation().stats(),
                        0L, result.optionalNavigationFailure(), 0L, false);
                completion.complete(new Compiled(result, report));
            } catch (Throwable failure) {
                completion.completeExceptionally(failure);
            }
            return null;
        });
        roomTask = task;
        try {
            // The wrapper records queue wait and completes workerFinished in finally, even when
            // the task was cancelled before it ran and does nothing.
            worker.execute(() -> {
                try {
                    PerformanceRegistry.shared.recordQueueWait(
                            PerformanceStage.ACOUSTIC_CLASSIFY, System.nanoTime() - submitted);
                    task.run();
                } finally {
                    workerFinished.complete(null);
                }
            });
        } catch (RuntimeException failure) {
            // If the executor rejects the task, no worker will run, so workerFinished is completed
            // here and the exception reaches step's catch, which marks the job FAILED.
            workerFinished.complete(null);
            throw failure;
        }
        // Cleared only after a successful hand-off; the worker keeps its own reference to the
        // array.
        cells = null;
        phase = Phase.BUILDING_ROOMS;
    }

    public void cancel() {
        if (future.isDone()) return;
        // Set before failing the future so completion callbacks see CANCELLED.
        phase = Phase.CANCELLED;
        // Interrupts a running worker thread, whose wrapper then completes workerFinished; with no
        // task, it is completed here.
        if (roomTask != null) roomTask.cancel(true);
        else workerFinished.complete(null);
        // Cancelling roomFuture makes the worker's later complete call a no-op.
        if (roomFuture != null) roomFuture.cancel(false);
        future.completeExceptionally(new CancellationException("Acoustic runtime released"));
    }
}
