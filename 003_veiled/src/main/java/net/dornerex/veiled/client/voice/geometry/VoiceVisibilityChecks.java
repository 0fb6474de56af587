/*
 * Tracks, per speaker, whether the straight line from a voice source to the listener is
 * unobstructed, spreading the work over client ticks through a fair work queue. observe records
 * the current positions and a stamp and either keeps an existing result, keeps an in-flight check
 * with the same stamp, or starts a new one. advance then probes one segment of a check per unit of
 * work until a segment is blocked or the last one is clear. current reads the stored result, and
 * the bounds queries let callers find which speakers' rays touch a changed block or chunk. The
 * queue, the checks map and the samples map are cleared together by invalidate, retain and clear.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.performance.FairClientWorkQueue;
import net.dornerex.veiled.client.performance.WorkSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Fairly scheduled line-of-sight checks between each speaker and the listener. A check walks the
 * source-listener segment in half-block steps, one step per unit of queued work.
 */
public final class VoiceVisibilityChecks {
    public enum Visibility { CLEAR, BLOCKED, PENDING }

    @FunctionalInterface
    public interface SegmentProbe {
        boolean clear(Vec3 from, Vec3 to);
    }

    private record Ray(Vec3 source, Vec3 listener, long observedNanos, long stamp) {
        /**
         * A sample or check is only reused when the stamp matches and both endpoints are exactly
         * equal; any movement makes it stale.
         */
        boolean describes(Vec3 currentSource, Vec3 currentListener, long currentStamp) {
            return stamp == currentStamp && source.equals(currentSource)
                && listener.equals(currentListener);
        }
    }

    private record Sample(Ray ray, Visibility visibility) {}

    /**
     * An in-progress trace: next is the index of the next segment to probe, from 0 up to steps -
     * 1.
     */
    private static final class Check {
        final Ray ray;
        final int steps;
        int next;

        Check(Ray ray, int steps) {
            this.ray = ray;
            this.steps = steps;
        }
    }

    /**
     * Speakers with a check awaiting work; checks holds their progress and samples their finished
     * result.
     */
    private final FairClientWorkQueue<UUID> queue = new FairClientWorkQueue<>();
    private final Map<UUID, Check> checks = new HashMap<>();
    private final Map<UUID, Sample> samples = new HashMap<>();

    public void observe(UUID speaker, Vec3 source, Vec3 listener,
                        long observedNanos, long stamp) {
        Sample sample = samples.get(speaker);
        // A finished result for the same positions and stamp is still valid, so no new work is
        // queued.
        if (sample != null && sample.ray().describes(source, listener, stamp)) return;
        samples.remove(speaker);
        Check check = checks.get(speaker);
        // A check with the same stamp is left running even if the positions moved, so it is not
        // restarted on every call.
        if (check != null && check.ray.stamp() == stamp) return;
        Ray ray = new Ray(source, listener, observedNanos, stamp);
        // Each step covers at most half a block; for example a distance of 3.2 gives ceil(6.4) = 7
        // steps, and coincident points still get 1.
        int steps = Math.max(1, (int) Math.ceil(source.distanceTo(listener) * 2.0));
        // Over 4096 steps means a ray longer than 2048 blocks.
        if (steps > 4096) {
            invalidate(speaker);
            // Overlong rays are not traced; they are reported as blocked right away.
            samples.put(speaker, new Sample(ray, Visibility.BLOCKED));
            return;
        }
        checks.put(speaker, new Check(ray, steps));
        queue.offer(speaker);
    }

    /**
     * Runs queued work within the slice; the callback returns false while segments remain and true
     * once the speaker has a result.
     */
    public void advance(WorkSlice slice, SegmentProbe probe) {
        queue.advance(slice, speaker -> {
            Check check = checks.get(speaker);
            // Segment k spans fractions k/steps to (k+1)/steps of the ray; with 4 steps and next =
            // 1 it probes from 25% to 50% of the way.
            Vec3 from = check.ray.source().lerp(check.ray.listener(),
                (double) check.next / check.steps);
            Vec3 to = check.ray.source().lerp(check.ray.listener(),
                (double) (check.next + 1) / check.steps);
            boolean clear = probe.clear(from, to);
            // A clear segment with more to go keeps the check queued; a blocked segment or the
            // clear final segment ends it.
            if (clear && ++check.next < check.steps) return false;
            checks.remove(speaker);
            samples.put(speaker, new Sample(check.ray,
                clear ? Visibility.CLEAR : Visibility.BLOCKED));
            return true;
        });
    }

    /**
     * Returns PENDING when there is no result yet or the stored one was made for other positions
     * or another stamp.
     */
    public Visibility current(UUID speaker, Vec3 source, Vec3 listener, long stamp) {
        Sample sample = samples.get(speaker);
        return sample != null && sample.ray().describes(source, listener, stamp)
            ? sample.visibility() : Visibility.PENDING;
    }

    /**
     * Needs a stored sample for the speaker; there is no fallback when none exists.
     */
    public long observedNanos(UUID speaker) {
        return samples.get(speaker).ray().observedNanos();
    }

    public boolean contains(UUID speaker, BlockPos position) {
        return overlapsBounds(speaker, position.getX(), position.getX(), position.getY(), position.getY(), position.getZ(), position.getZ());
    }

    public boolean overlapsChunk(UUID speaker, int x, int z) {
        // Chunk x covers blocks x*16 to x*16+15, for example chunk -1 is -16 to -1; the Y range is
        // unbounded so only X and Z decide.
        return overlapsBounds(speaker, x << 4, (x << 4) + 15, Integer.MIN_VALUE, Integer.MAX_VALUE, z << 4, (z << 4) + 15);
    }

    private boolean overlapsBounds(
        UUID speaker, int minX, int maxX, int minY, int maxY, int minZ, int maxZ
    ) {
        Ray ray = dependency(speaker);
        if (ray == null) return false;
        BlockPos from = BlockPos.containing(ray.source());
        BlockPos to = BlockPos.containing(ray.listener());
        // The ray's block range is widened by one block on each side.
        return overlaps(from.getX(), to.getX(), minX, maxX)
            && overlaps(from.getY(), to.getY(), minY, maxY)
            && overlaps(from.getZ(), to.getZ(), minZ, maxZ);
    }

    /**
     * Closed-interval overlap with one block of padding: a ray from 5 to 2 spans 1 to 6 and so
     * touches a block at 6.
     */
    private static boolean overlaps(int from, int to, int min, int max) {
        return Math.min(from, to) - 1 <= max && Math.max(from, to) + 1 >= min;
    }

    /**
     * A check still in flight takes precedence over an older finished sample, since it describes
     * the positions now being traced.
     */
    private Ray dependency(UUID speaker) {
        Check check = checks.get(speaker);
        Sample sample = samples.get(speaker);
        return check != null ? check.ray : sample == null ? null : sample.ray();
    }

    public void invalidate(UUID speaker) {
        queue.remove(speaker);
        checks.remove(speaker);
        samples.remove(speaker);
    }

    /**
     * Drops every speaker not in the active set from the queue, checks and samples alike.
     */
    public void retain(Set<UUID> active) {
        queue.retain(active);
        checks.keySet().retainAll(active);
        samples.keySet().retainAll(active);
    }

    public void clear() {
        queue.clear();
        checks.clear();
        samples.clear();
    }
}
