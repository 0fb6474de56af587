/*
 * Limits a desired motion so that it has no positive component along any contact normal, keeping
 * as much of the motion as possible. Each single-plane slide is tried, nudged until it satisfies
 * every constraint exactly, and the one closest to the wanted motion wins, with zero as the
 * fallback.
 */
package net.dornerex.veiled.position.boundary;

import java.util.Collection;

public final class BoundaryContactProjection {
	private BoundaryContactProjection() {}

	public static BoundaryVector project(BoundaryVector wanted, Collection<BoundaryVector> normals, double epsilon) {
		// Motion that already points nowhere outward passes unchanged.
		if (permitted(wanted, normals, 0)) return wanted;
		BoundaryVector best = BoundaryVector.ZERO;
		double bestError = Math.hypot(wanted.x(), wanted.z());
		for (var normal : normals) {
			// Removes the part along this normal; e.g. wanted (1,1) with normal (1,0) gives (0,1).
			// The error baseline is the zero vector.
			var candidate = wanted.sub(normal.mul(wanted.dot(normal) / normal.squared()));
			// Accepted within epsilon first, then rounded so it holds with no tolerance.
			if (!permitted(candidate, normals, epsilon)) continue;
			candidate = roundIntoCone(candidate, normals);
			var difference = candidate.sub(wanted);
			double error = Math.hypot(difference.x(), difference.z());
			if (error < bestError) {
				best = candidate;
				bestError = error;
			}
		}
		return best;
	}

	private static BoundaryVector roundIntoCone(BoundaryVector candidate, Collection<BoundaryVector> normals) {
		// At most four passes per normal; a candidate that never fits becomes zero.
		for (int pass = 0; pass < normals.size() * 4; pass++) {
			if (permitted(candidate, normals, 0)) return candidate;
			for (var normal : normals) {
				double excess = normal.dot(candidate);
				if (excess <= 0) continue;
				// Solves the dominant-axis component that makes the dot product zero, then steps
				// one ulp inward so rounding cannot leave it slightly positive.
				if (Math.abs(normal.x()) >= Math.abs(normal.z())) candidate = new BoundaryVector(inward(candidate.x() - excess / normal.x(), normal.x()), candidate.z());
				else candidate = new BoundaryVector(candidate.x(), inward(candidate.z() - excess / normal.z(), normal.z()));
			}
		}
		return permitted(candidate, normals, 0) ? candidate : BoundaryVector.ZERO;
	}

	/**
	 * Moves one ulp against the sign of the normal's component.
	 */
	private static double inward(double component, double normal) {return Math.nextAfter(component, normal > 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);}

	private static boolean permitted(BoundaryVector motion, Collection<BoundaryVector> normals, double epsilon) {return normals.stream().allMatch(normal -> normal.dot(motion) <= epsilon);}
}
