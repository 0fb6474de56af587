/*
 * Builds a VoiceGeometrySnapshot of the block box around a speaker and a listener on the client
 * thread, spread over several calls. The constructor fixes the box per axis, each capture call
 * reads one cell per WorkSlice permit in a fixed order and records collision boxes, open doors as
 * openings and closed doors, trapdoors and fence gates as panels. Per-position results go through
 * a VoiceGeometryCache that other captures can share. finish may run once, after all cells are
 * read; it hands the containers to the snapshot and seals the capture, after which capture and
 * finish both throw.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.client.performance.WorkSlice;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Client-thread collection state for one bounded voice-routing snapshot. */
public final class VoiceSceneCapture {
    /**
     * Per-block result stored in the shared cache: collision boxes in world coordinates, an
     * opening for an open door and a panel for a closed door, trapdoor or fence gate; the compact
     * constructor copies boxes into an unmodifiable list.
     */
    public record CachedCell(
            List<AABB> boxes,
            VoiceGeometrySnapshot.Opening opening,
            VoiceGeometrySnapshot.Panel panel
    ) {
        public CachedCell(List<AABB> boxes, VoiceGeometrySnapshot.Opening opening) {
            this(boxes, opening, null);
        }

        public CachedCell {
            boxes = List.copyOf(boxes);
        }
    }

    private final BlockPos origin;
    private final int width, height, depth;
    /**
     * One entry per cell in visit order, null where the block was outside build height or its
     * chunk was not loaded.
     */
    private List<List<AABB>> cells = new ArrayList<>();
    private List<VoiceGeometrySnapshot.Opening> openings = new ArrayList<>();
    private final Map<BlockPos, VoiceGeometrySnapshot.Panel> panels = new HashMap<>();
    private final VoiceGeometryCache sharedCells;
    /**
     * Once sealed, cells is dropped, so completedCells keeps the count that capturedCells reports.
     */
    private boolean sealed;
    private int completedCells;

    public VoiceSceneCapture(Vec3 speaker, Vec3 listener, int padding, int maximumSpan) {
        this(speaker, listener, padding, maximumSpan, new VoiceGeometryCache(262144));
    }

    public VoiceSceneCapture(
            Vec3 speaker,
            Vec3 listener,
            int padding,
            int maximumSpan,
            VoiceGeometryCache sharedCells
    ) {
        this.sharedCells = sharedCells;
        var xs = bounds(speaker.x, listener.x, padding, maximumSpan);
        var ys = bounds(speaker.y, listener.y, padding, maximumSpan);
        var zs = bounds(speaker.z, listener.z, padding, maximumSpan);
        origin = new BlockPos(xs[0], ys[0], zs[0]);
        width = xs[1];
        height = ys[1];
        depth = zs[1];
    }

    /**
     * Example: 10.3 and 14.8 with padding 2 and span 32 give blocks 10 to 14, extent 5, size 9,
     * start 8. With span 6 instead, size 6 and start max(9, 8) = 9 cover 9 to 14, so both ends
     * stay inside. An extent above the span keeps start low - padding and may not reach high.
     */
    private static int[] bounds(double first, double second, int padding, int maximumSpan) {
        int low = (int) Math.floor(Math.min(first, second));
        int high = (int) Math.floor(Math.max(first, second));
        int extent = high - low + 1;
        int size = Math.min(maximumSpan, extent + padding * 2);
        int start = low - padding;
        if (extent <= maximumSpan) {
            start = Math.max(high - size + 1, Math.min(low, start));
        }
        return new int[]{start, size};
    }

    public boolean contains(BlockPos pos) {
        // The captured box widened by one block on every side.
        return pos.getX() >= origin.getX() - 1 && pos.getX() <= origin.getX() + width
                && pos.getY() >= origin.getY() - 1 && pos.getY() <= origin.getY() + height
                && pos.getZ() >= origin.getZ() - 1 && pos.getZ() <= origin.getZ() + depth;
    }

    public BlockPos origin() {
        return origin;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public int capturedCells() {
        return sealed ? completedCells : cells.size();
    }

    public boolean overlapsChunk(int x, int z) {
        return VoiceGeometrySnapshot.overlapsChunk(origin, width, depth, x, z);
    }

    /**
     * Index order runs x fastest, then z, then y: with width 4 and depth 3, index 13 is offset (1,
     * 1, 0). Returns true only when every cell is read; until then it can be called again with new
     * slices.
     */
    public boolean capture(ClientLevel level, WorkSlice slice) {
        ensureOpen();
        while (cells.size() < width * height * depth && slice.tryAcquire()) {
            int index = cells.size();
            var pos = origin.offset(index % width, index / (width * depth), (index / width) % depth);
            // Shifting block X and Z right by 4 gives the chunk coordinates that hasChunk expects.
            if (level.isOutsideBuildHeight(pos) || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                cells.add(null);
                continue;
            }

            // A cached entry is used as stored, without reading the block again.
            var cached = sharedCells.get(pos);
            if (cached == null) {
                var state = level.getBlockState(pos);
                // Collision shape boxes are block-relative, so each is moved by pos into world
                // space.
                var boxes = state.getCollisionShape(level, pos, CollisionContext.empty()).toAabbs().stream()
                        .map(box -> box.move(pos))
                        .toList();
                VoiceGeometrySnapshot.Opening opening = null;
                if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN)) {
                    // The door's facing axis picks the plane: a door facing along X is an x-plane
                    // opening.
                    boolean xPlane = state.getValue(DoorBlock.FACING).getAxis() == Direction.Axis.X;
                    opening = new VoiceGeometrySnapshot.Opening(pos.immutable(), xPlane);
                }
                VoiceGeometrySnapshot.Panel panel = null;
                boolean closed = (state.getBlock() instanceof DoorBlock && !state.getValue(DoorBlock.OPEN))
                        || (state.getBlock() instanceof TrapDoorBlock && !state.getValue(TrapDoorBlock.OPEN))
                        || (state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN));
                if (closed) {
                    // An upper door half is recorded with the lower half's position, so both
                    // halves of one door name the same assembly.
                    var assembly = state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                            ? pos.below()
                            : pos;
                    var kind = state.getBlock() instanceof DoorBlock
                            ? VoiceGeometrySnapshot.PanelKind.DOOR
                            : state.getBlock() instanceof TrapDoorBlock
                                    ? VoiceGeometrySnapshot.PanelKind.TRAPDOOR
                                    : VoiceGeometrySnapshot.PanelKind.FENCE_GATE;
                    panel = new VoiceGeometrySnapshot.Panel(assembly, kind, boxes);
                }
                cached = new CachedCell(boxes, opening, panel);
                sharedCells.put(pos.immutable(), cached);
            }
            cells.add(cached.boxes());
            // Openings and panels are collected for every cell, including ones served from the
            // cache.
            if (cached.opening() != null) openings.add(cached.opening());
            if (cached.panel() != null) {
                panels.put(pos.immutable(), cached.panel());
            }
        }
        return cells.size() == width * height * depth;
    }

    /**
     * Throws if cells remain unread or the capture is already sealed.
     */
    public VoiceGeometrySnapshot finish(long revision) {
        ensureOpen();
        if (cells.size() != width * height * depth) {
            throw new IllegalStateException("Incomplete geometry capture");
        }
        completedCells = cells.size();
        // The snapshot takes these containers without copying them; sealing the
        // capture afterwards keeps them from changing.
        var snapshot = VoiceGeometrySnapshot.takeCapturedCells(
                revision,
                origin,
                width,
                height,
                depth,
                Collections.unmodifiableList(cells),
                Collections.unmodifiableList(openings),
                panels
        );
        sealed = true;
        cells = null;
        openings = null;
        return snapshot;
    }

    /**
     * Guards capture and finish so neither can change the containers now owned by a snapshot.
     */
    private void ensureOpen() {
        if (sealed) throw new IllegalStateException("Capture already transferred");
    }
}
