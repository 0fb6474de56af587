/*
 * Half-plane with a unit normal, where the constructor tolerates four ulps of error in the squared
 * length, and a finite offset.
 */
package net.dornerex.veiled.position.boundary;

public record BoundaryPlane(BoundaryVector normal, double offset) {
	public BoundaryPlane {
		if (Math.abs(normal.squared() - 1) > 4 * Math.ulp(1.0) || !Double.isFinite(offset)) throw new IllegalArgumentException("Invalid boundary plane");
	}
}
