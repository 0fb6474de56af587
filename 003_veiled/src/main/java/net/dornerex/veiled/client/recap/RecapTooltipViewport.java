/*
 * Places a tooltip box inside the GUI viewport and bounds how far its content may scroll. fit
 * first shrinks the box to the viewport, then shifts it back on screen while staying as close to
 * the cursor as it can. clampScroll keeps the offset between zero and the hidden part of the
 * content.
 */
package net.dornerex.veiled.client.recap;

/** Deterministic placement and scroll bounds for a long tooltip within the GUI viewport. */
public final class RecapTooltipViewport {
	public record Rect(int x, int y, int width, int height) {
		public Rect { if (width < 0 || height < 0) throw new IllegalArgumentException("Negative extent"); }
		public boolean contains(double px, double py) {
			// Adding in long keeps x + width from overflowing int near Integer.MAX_VALUE.
			return px >= x && py >= y && px < (long) x + width && py < (long) y + height;
		}
	}

	private RecapTooltipViewport() {}

	public static Rect fit(int viewportWidth, int viewportHeight, int desiredWidth, long desiredHeight,
		int cursorX, int cursorY) {
		if (viewportWidth < 0 || viewportHeight < 0 || desiredWidth < 0 || desiredHeight < 0)
			throw new IllegalArgumentException("Negative geometry");
		int width = Math.min(viewportWidth, desiredWidth);
		int height = (int) Math.min(viewportHeight, desiredHeight);
		// Example: viewport width 320, box width 200, cursor at 250 gives min(250, 120) = 120, so
		// the box ends at the right edge.
		int x = Math.max(0, Math.min(cursorX, viewportWidth - width));
		int y = Math.max(0, Math.min(cursorY, viewportHeight - height));
		return new Rect(x, y, width, height);
	}

	public static long clampScroll(long requested, long contentHeight, int visibleHeight) {
		if (contentHeight < 0 || visibleHeight < 0) throw new IllegalArgumentException("Negative geometry");
		// Example: content 500, visible 200, request 400 gives 300; content shorter than the view
		// always gives 0.
		return Math.max(0, Math.min(requested, Math.max(0, contentHeight - visibleHeight)));
	}
}
