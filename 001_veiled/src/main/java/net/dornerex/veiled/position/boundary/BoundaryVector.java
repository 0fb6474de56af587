/*
 * Finite vector in the x/z plane. Each operation builds a new instance, so a result that overflows
 * to infinity throws.
 */
package net.dornerex.veiled.position.boundary;

public record BoundaryVector(double x, double z) {
	public static final BoundaryVector ZERO = new BoundaryVector(0, 0);

	public BoundaryVector {
		if (!Double.isFinite(x) || !Double.isFinite(z)) throw new IllegalArgumentException("Invalid boundary vector");
		// Turns -0.0 into 0.0 because record equality and hashing tell the two zeros apart;
		// BoundaryShape's vertex set relies on this.
		x = x == 0 ? 0 : x;
		z = z == 0 ? 0 : z;
	}

	public BoundaryVector add(BoundaryVector other) {return new BoundaryVector(x + other.x, z + other.z);}

	public BoundaryVector sub(BoundaryVector other) {return new BoundaryVector(x - other.x, z - other.z);}

	public BoundaryVector mul(double scale) {return new BoundaryVector(x * scale, z * scale);}

	public double dot(BoundaryVector other) {return x * other.x + z * other.z;}

	public double squared() {return dot(this);}
}
