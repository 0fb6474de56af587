/*
 * Tracks where a zoomed, panned image sits inside a rectangular viewport. The scale is a fit
 * factor, which shrinks the image to fit but never enlarges it past 1, multiplied by a zoom
 * between 1 and 5. The pan is a screen-pixel offset of the image centre from the viewport centre.
 * Each change ends in clamp, so an image larger than the viewport cannot reveal empty space at its
 * edges, and a smaller one stays centred.
 */
package net.dornerex.veiled.client.photography;

/** Cursor-centered viewport semantics independent from input and GUI lifecycles. */
public final class PhotoViewportModel {

	private final int imageWidth;
	private final int imageHeight;
	private double zoom = 1.0;
	private double panX;
	private double panY;
	private int left;
	private int top;
	private int width;
	private int height;

	public PhotoViewportModel(int imageWidth, int imageHeight) {
		if (imageWidth <= 0 || imageHeight <= 0) throw new IllegalArgumentException("Invalid image size");
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void viewport(int left, int top, int width, int height) {
		double oldScale = scale();
		this.left = left;
		this.top = top;
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
		double newScale = scale();
		// Pan is rescaled with the scale so the same image point stays centred after a resize;
		// this is skipped when either size is zero.
		if (oldScale > 0 && newScale > 0) {
			panX *= newScale / oldScale;
			panY *= newScale / oldScale;
		}
		clamp();
	}

	public boolean contains(double x, double y) {
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	public void fit() {
		zoom = 1;
		panX = 0;
		panY = 0;
	}

	public void resetPosition() {
		panX = 0;
		panY = 0;
	}

	public void zoom(double factor, double centerX, double centerY) {
		if (!Double.isFinite(factor) || factor <= 0 || !Double.isFinite(centerX)
				|| !Double.isFinite(centerY)) return;
		double oldScale = scale();
		if (oldScale <= 0) return;
		double focusX = centerX - (left + width / 2.0);
		double focusY = centerY - (top + height / 2.0);
		zoom = Math.clamp(zoom * factor, 1.0, 5.0);
		double ratio = scale() / oldScale;
		// Keeps the image point under the cursor fixed, e.g. a focus 100 px right of centre with
		// pan 0 and zoom 1 to 2 gives panX = 100 - 100*2 = -100.
		panX = focusX - (focusX - panX) * ratio;
		panY = focusY - (focusY - panY) * ratio;
		clamp();
	}

	/** Zooms about the centre of the viewport. */
	public void zoomAtCenter(double factor) {
		zoom(factor, left + width / 2.0, top + height / 2.0);
	}

	public void pan(double dx, double dy) {
		if (!Double.isFinite(dx) || !Double.isFinite(dy)) return;
		panX += dx;
		panY += dy;
		clamp();
	}

	public double scale() {
		if (width <= 0 || height <= 0) return 0;
		// E.g. a 320x360 viewport with a 640x360 image gives fit = min(1, 0.5, 1) = 0.5.
		double fit = Math.min(1.0, Math.min((double) width / imageWidth, (double) height / imageHeight));
		return fit * zoom;
	}

	public int drawWidth() {
		return (int) Math.round(imageWidth * scale());
	}

	public int drawHeight() {
		return (int) Math.round(imageHeight * scale());
	}

	public int x() {
		// Left edge of the drawn image: viewport centre minus half the drawn width, shifted by the
		// pan.
		return (int) Math.round(left + width / 2.0 - drawWidth() / 2.0 + panX);
	}

	public int y() {
		return (int) Math.round(top + height / 2.0 - drawHeight() / 2.0 + panY);
	}

	private void clamp() {
		// Pan is limited to half of the scaled image's excess, e.g. 640 px drawn in a 400 px
		// viewport allows panX within ±120; with no excess it is forced to 0.
		double overflowX = Math.max(0, imageWidth * scale() - width) / 2;
		double overflowY = Math.max(0, imageHeight * scale() - height) / 2;
		panX = Math.clamp(panX, -overflowX, overflowX);
		panY = Math.clamp(panY, -overflowY, overflowY);
	}
}
