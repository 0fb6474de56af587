/*
 * Geometry tolerances and budgets a compiler applies, with V1 holding exactly the ceilings from
 * BoundaryLimits.
 */
package net.dornerex.veiled.position.boundary;

public record BoundaryGeometryContract(int compilerVersion, double maxCircleInwardError, int maxCircleSides, int maxPolygonOutsideCells,
		double contactSkin, int maxContactIterations) {
	public static final BoundaryGeometryContract V1 = new BoundaryGeometryContract(BoundaryLimits.COMPILER_VERSION, BoundaryLimits.MAX_CIRCLE_INWARD_ERROR,
			BoundaryLimits.MAX_CIRCLE_SIDES, BoundaryLimits.MAX_POLYGON_OUTSIDE_CELLS, BoundaryLimits.CONTACT_SKIN,
			BoundaryLimits.MAX_CONTACT_ITERATIONS);

	/**
	 * Every field may be tightened but never loosened past BoundaryLimits, and the version must
	 * match exactly; the !(x > 0) form also rejects NaN. E.g. contactSkin 1e-8 passes, 1e-6 fails.
	 */
	public BoundaryGeometryContract {
		if (compilerVersion != BoundaryLimits.COMPILER_VERSION || !(maxCircleInwardError > 0) || maxCircleInwardError > BoundaryLimits.MAX_CIRCLE_INWARD_ERROR
				|| maxCircleSides < 3 || maxCircleSides > BoundaryLimits.MAX_CIRCLE_SIDES || maxPolygonOutsideCells < 1 || maxPolygonOutsideCells > BoundaryLimits.MAX_POLYGON_OUTSIDE_CELLS
				|| !(contactSkin > 0) || contactSkin > BoundaryLimits.CONTACT_SKIN || maxContactIterations < 1 || maxContactIterations > BoundaryLimits.MAX_CONTACT_ITERATIONS)
			throw new IllegalArgumentException("Invalid boundary geometry contract");
	}
}
