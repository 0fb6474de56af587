package net.dornerex.veiled.client;

/** Pure spyglass zoom state, measured in eighths of vanilla magnification. */
public final class SpyglassZoomModel {
    public static final int MIN_EIGHTHS = 2; // 0.25x
    public static final int DEFAULT_EIGHTHS = 8; // vanilla spyglass
    public static final int MAX_EIGHTHS = 12; // 1.5x

    private int eighths = DEFAULT_EIGHTHS;
    private double wheelRemainder;

    public void reset() {
        eighths = DEFAULT_EIGHTHS;
        wheelRemainder = 0.0;
    }

    /**
     * Positive wheel values zoom in. Large deltas are clamped and fractional
     * notches are accumulated, so every step requires one full notch.
     */
    public void scroll(double wheelDelta) {
        if (!Double.isFinite(wheelDelta)) return;
        // One event is bounded to 12 steps, more than the whole 2..12 range.
        wheelRemainder += Math.clamp(wheelDelta, -12.0, 12.0);
        // The cast truncates toward zero, so the remainder keeps its sign: 1.7 gives one step and
        // leaves 0.7; -0.4 gives none.
        int steps = (int) wheelRemainder;
        wheelRemainder -= steps;
        eighths = Math.clamp(eighths + steps, MIN_EIGHTHS, MAX_EIGHTHS);
    }

    public float magnificationRelativeToVanilla() {
        // E.g. 4 eighths gives 0.5.
        return eighths / 8.0f;
    }
}
