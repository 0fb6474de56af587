/*
 * Accumulates a panorama heading from frame stamps. It advances only between consecutive, visible
 * frames, caps each step by a maximum duration, and scales the rotation by a speed preference.
 * reset sets the heading and forgets frame history.
 */
package net.dornerex.veiled.client.panorama;

public final class PanoramaMotion {
    private final double degreesPerSecond;
    private final long maximumStepNanos;
    private long lastFrame = -1L;
    private long lastNanos;
    private boolean visibleLastFrame;
    private double angle;

    public PanoramaMotion(double degreesPerSecond, long maximumStepNanos) {
        if (!Double.isFinite(degreesPerSecond) || degreesPerSecond < 0
                || maximumStepNanos <= 0) {
            throw new IllegalArgumentException("Invalid motion policy");
        }
        this.degreesPerSecond = degreesPerSecond;
        this.maximumStepNanos = maximumStepNanos;
    }

    public void reset(float initialYaw) {
        if (!Float.isFinite(initialYaw)) {
            throw new IllegalArgumentException("Invalid heading");
        }
        angle = initialYaw;
        lastFrame = -1L;
        visibleLastFrame = false;
    }

    public void advance(PanoramaFrameClock.Stamp frame, double speedPreference,
            boolean visible) {
        // A stamp with an id at or below the last one is ignored, so several calls in one frame
        // advance the heading only once.
        if (frame.frameId() <= lastFrame) return;
        if (!Double.isFinite(speedPreference) || speedPreference < 0) {
            throw new IllegalArgumentException("Invalid speed");
        }
        // A gap in frame ids counts as zero elapsed time, so a skipped frame causes no jump.
        boolean consecutive = lastFrame >= 0 && frame.frameId() == lastFrame + 1;
        long elapsed = consecutive ? Math.max(0, frame.nanos() - lastNanos) : 0L;
        // The heading advances only when this frame and the previous one were both visible, so it
        // holds still while hidden and on the first frame after reappearing.
        boolean advance = visible && visibleLastFrame && consecutive;
        lastFrame = frame.frameId();
        lastNanos = frame.nanos();
        visibleLastFrame = visible;
        if (!advance) return;
        // At 2 degrees per second, a 100 ms cap and speed 1, a 250 ms gap clamps to 0.1 s and adds
        // 0.2 degrees.
        double step = Math.min(elapsed, maximumStepNanos) / 1_000_000_000.0;
        // The remainder keeps the angle within (-360, 360) degrees, and a negative start stays
        // negative.
        angle = (angle + degreesPerSecond * step * speedPreference) % 360.0;
    }

    public float yaw() {
        return (float) angle;
    }
}
