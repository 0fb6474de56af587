/*
 * A viewport whose right and bottom edges are excluded. The constructor checks width and height as
 * longs, so int overflow can't slip past the 1 to 8192 limit.
 */
package net.dornerex.veiled.map.cartography.model;

/** Half-open rectangular viewport in page coordinates. */
public record MapPageWindow(int left, int top, int right, int bottom) {
	public MapPageWindow {
		long width = (long) right - left;
		long height = (long) bottom - top;
		if (width < 1 || height < 1 || width > 8192 || height > 8192)
			throw new IllegalArgumentException("Invalid page window dimensions");
	}
	public int width() { return right - left; }
	public int height() { return bottom - top; }
	public MapPoint translate(MapPoint point) { return new MapPoint(point.x() - left, point.y() - top); }
}
