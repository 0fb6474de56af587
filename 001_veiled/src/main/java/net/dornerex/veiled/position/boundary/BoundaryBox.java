/*
 * Axis-aligned rectangle in the x/z plane, used both as a body footprint and as a forbidden grid
 * cell; it can be shifted, rebased onto a local origin, tested for overlap and queried for its
 * farthest extent along a direction.
 */
package net.dornerex.veiled.position.boundary;

public record BoundaryBox(double minX, double minZ, double maxX, double maxZ) {
	/**
	 * Checking the differences for finiteness also rejects NaN and spans too wide for a double;
	 * width and depth must be strictly positive.
	 */
	public BoundaryBox {if (!Double.isFinite(maxX - minX) || !Double.isFinite(maxZ - minZ) || minX >= maxX || minZ >= maxZ) throw new IllegalArgumentException("Invalid boundary box");}

	public BoundaryBox moved(BoundaryVector delta) {return new BoundaryBox(minX + delta.x(), minZ + delta.z(), maxX + delta.x(), maxZ + delta.z());}

	BoundaryBox relativeTo(BoundaryVector origin) {return new BoundaryBox(minX - origin.x(), minZ - origin.z(), maxX - origin.x(), maxZ - origin.z());}

	/**
	 * Takes the corner farthest along the normal; e.g. normal (0,-1) yields -minZ.
	 */
	public double support(BoundaryVector normal) {return normal.x() * (normal.x() >= 0 ? maxX : minX) + normal.z() * (normal.z() >= 0 ? maxZ : minZ);}

	/**
	 * Strict comparisons, so boxes that only share an edge do not overlap.
	 */
	public boolean overlaps(BoundaryBox other) {return maxX > other.minX && minX < other.maxX && maxZ > other.minZ && minZ < other.maxZ;}
}
