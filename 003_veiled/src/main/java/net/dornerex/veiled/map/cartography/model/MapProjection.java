/*
 * Maps world X/Z to page points by applying the matrix [[scaleX, shearX], [shearY, scaleY]] to the
 * offset from the origin and adding the page offset. unproject inverts that matrix. calibrate fits
 * it from two anchors, giving a uniform scale with rotation, or from three anchors, giving a full
 * affine fit. Both paths reject any result that fails valid().
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.List;

/**
 * Affine mapping between world X/Z coordinates and page pixels,
 * including translation, non-uniform scaling and parallel-line skew (shear).
 */
public record MapProjection(
	double originX, double originZ, double offsetX, double offsetY, double scaleX, double scaleY,
	double shearX, double shearY
) {
	public MapProjection(double originX, double originZ, double offsetX, double offsetY, double scaleX, double scaleY) {
		this(originX, originZ, offsetX, offsetY, scaleX, scaleY, 0, 0);
	}

	/**
	 * The origin lands exactly on (offsetX, offsetY). With scaleX 2, no shear and originX 10,
	 * world x 13 lands at offsetX + 6.
	 */
	public MapPoint project(double x, double z) {
		return new MapPoint(
			offsetX + (x - originX) * scaleX + (z - originZ) * shearX,
			offsetY + (x - originX) * shearY + (z - originZ) * scaleY);
	}

	/**
	 * Inverts the matrix through its determinant. A zero determinant gives non-finite coordinates,
	 * which is the case valid() excludes.
	 */
	public WorldXZ unproject(MapPoint point) {
		double determinant = scaleX * scaleY - shearX * shearY;
		double x = point.x() - offsetX;
		double y = point.y() - offsetY;
		return new WorldXZ(
			originX + (x * scaleY - y * shearX) / determinant,
			originZ + (y * scaleX - x * shearY) / determinant);
	}

	/** Returns true only when every component is finite, the scale is in range and the transform invertible. */
	public boolean valid() {
		// Because Math.max passes on NaN and infinity, one finiteness test of the largest
		// magnitude covers all four linear terms.
		if (!Double.isFinite(originX) || !Double.isFinite(originZ)
			|| !Double.isFinite(offsetX) || !Double.isFinite(offsetY) ||
			!Double.isFinite(Math.max(Math.max(Math.abs(scaleX), Math.abs(scaleY)),
				Math.max(Math.abs(shearX), Math.abs(shearY)))))
			return false;
		double norm = Math.max(Math.max(Math.abs(scaleX), Math.abs(scaleY)),
			Math.max(Math.abs(shearX), Math.abs(shearY)));
		if (norm < 1.0e-9 || norm > 1.0e9) return false;
		// Dividing by norm first makes the test relative and avoids overflow. Example: scaleX =
		// scaleY = 1e5 with no shear gives norm 1e5 and determinant 1.
		double determinant = scaleX / norm * (scaleY / norm) - shearX / norm * (shearY / norm);
		return Double.isFinite(determinant) && Math.abs(determinant) >= 1.0e-8;
	}

	/** Thrown when calibration yields an invalid projection. */
	public static final class InvalidProjectionException extends IllegalArgumentException {}

	/**
	 * Fits a projection from two or three anchors. Two anchors determine
	 * a uniform scale and in-plane rotation without a separate shear.
	 */
	public static MapProjection calibrate(List<WorldXZ> world, List<MapPoint> map) {
		if (world.size() == 2 && map.size() == 2) {
			WorldXZ a = world.getFirst();
			MapPoint target = map.getFirst();
			// The anchor differences in the world (x, z) and on the map (u, v) define the fit.
			double x = world.getLast().x() - a.x(), z = world.getLast().z() - a.z();
			double u = map.getLast().x() - target.x(), v = map.getLast().y() - target.y();
			double length = x * x + z * z;
			if (!Double.isFinite(length) || length < 1.0e-8)
				throw new IllegalArgumentException("World anchors must be distinct");
			// scale and rotation solve u = s*x - r*z and v = r*x + s*z. Example: world delta (10,
			// 0) and map delta (0, 20) give scale 0 and rotation 2, a quarter turn that doubles
			// lengths.
			double scale = (u * x + v * z) / length;
			double rotation = (v * x - u * z) / length;
			MapProjection projection = new MapProjection(a.x(), a.z(), target.x(), target.y(), scale, scale,
				-rotation, rotation);
			if (!projection.valid()) throw new InvalidProjectionException();
			return projection;
		}
		if (world.size() != 3 || map.size() != 3)
			throw new IllegalArgumentException("Three calibration pairs required");
		WorldXZ a = world.get(0);
		MapPoint target = map.get(0);
		double bx = world.get(1).x() - a.x(), bz = world.get(1).z() - a.z();
		double cx = world.get(2).x() - a.x(), cz = world.get(2).z() - a.z();
		// Normalising by the largest world difference makes the collinearity threshold below
		// independent of the units of the anchors.
		double scale = Math.max(Math.max(Math.abs(bx), Math.abs(bz)), Math.max(Math.abs(cx), Math.abs(cz)));
		if (!Double.isFinite(scale) || scale == 0) throw new IllegalArgumentException("Invalid calibration points");
		bx /= scale; bz /= scale; cx /= scale; cz /= scale;
		double determinant = bx * cz - cx * bz;
		if (Math.abs(determinant) < 1.0e-8)
			throw new IllegalArgumentException("Calibration points are nearly collinear");
		double ux = map.get(1).x() - target.x(), uy = map.get(1).y() - target.y();
		double vx = map.get(2).x() - target.x(), vy = map.get(2).y() - target.y();
		// The fit solves M*(bx,bz)=(ux,uy) and M*(cx,cz)=(vx,vy) by multiplying the map deltas by
		// the inverse of the normalised world matrix. Dividing by scale again restores world
		// units.
		MapProjection projection = new MapProjection(a.x(), a.z(),
			target.x(), target.y(),
			(ux * cz - vx * bz) / determinant / scale,
			(vy * bx - uy * cx) / determinant / scale,
			(vx * bx - ux * cx) / determinant / scale,
			(uy * cz - vy * bz) / determinant / scale);
		if (!projection.valid()) throw new InvalidProjectionException();
		return projection;
	}
}
