/*
 * Copies the chunk sections covering an acoustic grid into immutable snapshots, spread over server
 * ticks. The constructor builds the section plan and, when the level has a GeometrySnapshotStore,
 * takes its reusable snapshots and dirty set. Each call to step resumes the plan at its cursor,
 * reusing clean cached sections and copying the others from loaded chunks until the budget runs
 * out. Callers repeat step until it returns true and then call finish once. That call returns the
 * snapshots keyed by packed section position and refreshes the store.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Incrementally captures the exact grid's section plan on the server thread. */
public final class AcousticSnapshotCapture {
    private final ServerLevel level;
    private final List<AcousticSectionPlan.Key> plan;
    /**
     * Keyed by SectionPos.asLong, the same key used by the cache and the dirty set.
     */
    private final Map<Long, AcousticSectionSnapshot> sections = new HashMap<>();
    /**
     * The cursor into the plan; it persists between steps so that capture resumes where the last
     * step stopped.
     */
    private int next;
    private int copied;
    private int reused;
    private final GeometrySnapshotStore store;
    private final GeometryRevision revision;
    private final Map<Long, AcousticSectionSnapshot> previous;
    private final Set<Long> dirty;

    /** Prepares a bounded, resumable capture for the requested compilation grid. */
    public AcousticSnapshotCapture(ServerLevel level, AcousticGrid grid, PlayArea area) {
        this.level = level;
        this.plan = AcousticSectionPlan.create(grid, area);
        this.store = EditorWorldMutationTracker.geometry(level);
        // The vertical range comes from the y values of the first and last cell. The world
        // revision is sampled once, at construction, and is 0 without a store.
        this.revision = new GeometryRevision(area, new VerticalPlayBounds(grid.yAt(0), grid.yAt(grid.cellCount() - 1)),
                store == null ? 0L : store.dirty.revision());
        // Without a store nothing is reused and nothing is dirty, so every section is copied live.
        this.previous = store == null ? Map.of() : store.snapshots.reusable(revision, store.dirty);
        this.dirty = store == null ? Set.of() : store.dirty.dirtySections();
    }

    public boolean step(AcousticCompilationBudget budget) {
        // Live chunk storage is read here, so a call from any other thread fails at once.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Section capture requires server thread");
        long start = System.nanoTime();
        // One section holds 4096 cells, so the cell budget is rounded up to whole sections. A
        // budget of 5000 allows 9095 / 4096 = 2 copies, and a budget of 0 allows none, so that
        // step makes no progress.
        long allowed = (budget.maxScanCells() + 4095L) / 4096L;
        // Shadows the field and counts only this step's copies, so reused sections use time but
        // not the copy allowance.
        int copied = 0;
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ACOUSTIC_SECTION_CAPTURE)) {
            // The time limit is checked before each section, so a step can run past it by at most
            // one section.
            while (next < plan.size() && copied < allowed && System.nanoTime() - start < budget.scanNanosPerTick()) {
                AcousticSectionPlan.Key key = plan.get(next);
                int x = key.x();
                int y = key.y();
                int z = key.z();
                long packed = SectionPos.asLong(x, y, z);
                AcousticSectionSnapshot cached = previous.get(packed);
                // A cached snapshot is reused only if its section has not been dirtied since that
                // snapshot was cached.
                if (cached != null && !dirty.contains(packed)) {
                    store.snapshots.reused(packed);
                    sections.put(packed, cached);
                    next++;
                    reused++;
                    continue;
                }
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                // getChunkNow never loads a chunk, so every chunk in the plan must already be
                // loaded before capture starts.
                if (chunk == null) throw new IllegalStateException("Acoustic chunk was not prepared: " + x + ", " + z);
                // y << 4 turns the section y into a block y, which getSectionIndex then maps into
                // the chunk's section array.
                LevelChunkSection section = chunk.getSection(level.getSectionIndex(y << 4));
                sections.put(SectionPos.asLong(x, y, z), new AcousticSectionSnapshot(section.getStates()));
                next++;
                copied++;
                this.copied++;
            }
        }
        // True once every planned section has been captured; an empty plan is complete from the
        // first step.
        return next == plan.size();
    }

    public Map<Long, AcousticSectionSnapshot> finish() {
        // Calling finish before the last step has completed throws instead of returning a partial
        // map.
        if (next != plan.size()) throw new IllegalStateException("Section capture is incomplete");
        Map<Long, AcousticSectionSnapshot> result = Map.copyOf(sections);
        PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CAPTURED_SECTIONS, copied);
        PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_REUSED_SECTIONS, reused);
        // The store is refreshed only if no mutation has raised the world revision since
        // construction. Otherwise the snapshots may be stale, so the dirty state is kept for the
        // next capture.
        if (store != null && store.dirty.revision() == revision.worldRevision()) {
            store.snapshots.replace(revision, result);
            store.dirty.markCapturedRevision();
        }
        return result;
    }

    public int copiedSections() {
        return copied;
    }

    public int processedSections() {
        return next;
    }

    public int reusedSections() {
        return reused;
    }

    public int totalSections() {
        return plan.size();
    }

    /**
     * An empty plan reports 1.0, since there is nothing left to capture.
     */
    public double progress() {
        return plan.isEmpty() ? 1.0d : (double) next / plan.size();
    }
}
