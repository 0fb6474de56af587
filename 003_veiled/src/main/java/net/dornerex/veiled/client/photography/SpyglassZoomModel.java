package net.dornerex.veiled.client.photography;

/**
 * Client-local spyglass magnification, kept in eighths of the vanilla magnification. Mouse wheel
 * steps adjust it by one eighth at a time.
 */
public final class SpyglassZoomModel {

	public static final int MIN_EIGHTHS = 2;
	public static final int DEFAULT_EIGHTHS = 8;
	public static final int MAX_EIGHTHS = 12;

	private int eighths = DEFAULT_EIGHTHS;
	private double wheelRemainder;

	public void reset() {
		eighths = DEFAULT_EIGHTHS;
		wheelRemainder = 0;
	}

	/**
	 * Fractional wheel deltas accumulate. The cast truncates toward zero, so the remainder keeps
	 * its sign. Three deltas of 0.4 give one step with 0.2 left over.
	 */
	public void scroll(double wheelDelta) {
		if (!Double.isFinite(wheelDelta)) return;
		wheelRemainder += Math.clamp(wheelDelta, -12, 12);
		int whole = (int) wheelRemainder;
		wheelRemainder -= whole;
		// Eighths stay between 2 and 12, which is 0.25x to 1.5x vanilla.
		eighths = Math.clamp(eighths + whole, MIN_EIGHTHS, MAX_EIGHTHS);
	}

	/** Eight eighths equal the vanilla magnification. */
	public float magnificationRelativeToVanilla() {
		return eighths / 8F;
	}
}
