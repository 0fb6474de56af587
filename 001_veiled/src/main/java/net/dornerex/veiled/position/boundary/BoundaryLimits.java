/*
 * Fixed ceilings for boundary volumes, IDs, payloads, polygons, circle tessellation, grid cells,
 * plane totals and contact handling.
 */
package net.dornerex.veiled.position.boundary;

public final class BoundaryLimits {
	public static final int MAX_VOLUMES = 8;
	public static final int MAX_VOLUME_ID_CHARS = 80;
	public static final int MAX_PAYLOAD_BYTES = 16 * 1024;
	public static final int MAX_POLYGON_VERTICES = 64;
	public static final int COMPILER_VERSION = 1;
	/**
	 * Equals 1/1024, the largest gap allowed between a circle and its inscribed polygon.
	 */
	public static final double MAX_CIRCLE_INWARD_ERROR = 2.0 / (1 << 11);
	public static final int MAX_CIRCLE_SIDES = 2048;
	public static final int MAX_POLYGON_OUTSIDE_CELLS = 4096;
	public static final int MAX_PLAN_PLANES = 4096;
	public static final double CONTACT_SKIN = 1e-07;
	public static final int MAX_CONTACT_ITERATIONS = 16;

	private BoundaryLimits() {}
}
