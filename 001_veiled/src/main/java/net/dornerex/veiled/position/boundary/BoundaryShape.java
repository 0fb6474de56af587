/*
 * Compiles circle, rectangle and polygon play areas into one form: a world origin, a contour
 * relative to it, bounding half-planes and, for polygons, forbidden grid boxes. Circles become an
 * inscribed regular polygon centred on the circle, with planes at the apothem. Rectangles and
 * polygons are rebased to their minimum corner, and each rebasing is checked for lost precision.
 * Polygon interiors are classified on the grid formed by their own distinct vertex coordinates.
 */
package net.dornerex.veiled.position.boundary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.geometry.RectangleArea;

record BoundaryShape(BoundaryVector origin, List<BoundaryVector> contour, List<BoundaryPlane> planes, List<BoundaryBox> forbidden, int cells) {
	BoundaryShape {
		contour = List.copyOf(contour);
		planes = List.copyOf(planes);
		forbidden = List.copyOf(forbidden);
		var translated = new HashSet<BoundaryVector>();
		// Rejects contours where two vertices give the same world point after adding the origin,
		// whether equal locally or merged by rounding.
		for (var vertex : contour) if (!translated.add(origin.add(vertex))) throw new IllegalArgumentException("Boundary vertices collapse in world coordinates");
	}

	static BoundaryShape circle(CircularPlayArea source, BoundaryGeometryContract contract) {
		source.bounds();
		double radius = source.radius();
		double error = contract.maxCircleInwardError();
		// Largest half-angle π/n whose sag r(1 - cos(π/n)) stays within the error. E.g. r = 1,
		// error 1/1024 gives about 0.0442, so 72 sides; the 0.25 cap keeps the angle at π/3 or
		// less, so at least 3 sides.
		double angle = 2 * StrictMath.asin(StrictMath.sqrt(Math.min(.25, error / radius / 2)));
		double required = StrictMath.ceil(Math.PI / angle);
		if (required > contract.maxCircleSides()) throw new IllegalArgumentException("Circle exceeds geometry budget");
		int sides = Math.max(3, (int) required);
		double apothem = radius * StrictMath.cos(Math.PI / sides);
		// Rounding can leave the sag just over the error; one extra side corrects it unless the
		// side budget is already used up.
		if (radius - apothem > error) {
			if (sides == contract.maxCircleSides()) throw new IllegalArgumentException("Circle exceeds geometry budget");
			apothem = radius * StrictMath.cos(Math.PI / ++sides);
		}
		// Also catches radius zero: the angle caps at π/3, giving 3 sides and apothem 0.
		if (!(apothem > 0)) throw new IllegalArgumentException("Circle has no positive clearance");
		double step = 2 * Math.PI / sides;
		var vertices = new ArrayList<BoundaryVector>(sides);
		var planes = new ArrayList<BoundaryPlane>(sides);
		for (int i = 0; i < sides; i++) {
			// Vertex i sits at angle i·step and plane i's normal halfway to vertex i+1, so each
			// plane carries one polygon edge.
			vertices.add(direction(i * step).mul(radius));
			planes.add(new BoundaryPlane(direction((i + .5) * step), apothem));
		}
		return new BoundaryShape(new BoundaryVector(source.centerX(), source.centerZ()), vertices, planes, List.of(), 0);
	}

	/**
	 * StrictMath gives the same results on every platform; dividing by the length keeps the normal
	 * within BoundaryPlane's unit-length check.
	 */
	private static BoundaryVector direction(double angle) {
		double x = StrictMath.cos(angle);
		double z = StrictMath.sin(angle);
		double length = StrictMath.hypot(x, z);
		return new BoundaryVector(x / length, z / length);
	}

	static BoundaryShape rectangle(RectangleArea source, double tolerance) {
		var origin = new BoundaryVector(source.minX(), source.minZ());
		var bounds = new BoundaryBox(source.minX(), source.minZ(), source.maxX(), source.maxZ()).relativeTo(origin);
		double x = bounds.maxX();
		double z = bounds.maxZ();
		// Rebasing rounds the width and depth; adding them back to the origin must reproduce the
		// far corner within the contact skin.
		if (Math.abs(origin.x() + x - source.maxX()) > tolerance || Math.abs(origin.z() + z - source.maxZ()) > tolerance)
			throw new IllegalArgumentException("Rectangle loses precision in local coordinates");
		var contour = List.of(BoundaryVector.ZERO, new BoundaryVector(x, 0), new BoundaryVector(x, z), new BoundaryVector(0, z));
		return new BoundaryShape(origin, contour, rectanglePlanes(bounds), List.of(), 0);
	}

	static BoundaryShape polygon(PolygonArea source, BoundaryGeometryContract contract) {
		if (source.vertices().size() > BoundaryLimits.MAX_POLYGON_VERTICES) throw new IllegalArgumentException("Polygon exceeds vertex budget");
		var worldBounds = source.bounds();
		var origin = new BoundaryVector(worldBounds.minX(), worldBounds.minZ());
		var contour = new ArrayList<BoundaryVector>(source.vertices().size());
		for (var point : source.vertices()) {
			// Map points are 2-D, so their y becomes the z component.
			var world = new BoundaryVector(point.x(), point.y());
			var local = world.sub(origin);
			// Round-trip check: local plus origin must return the world point within the contact
			// skin.
			var error = local.add(origin).sub(world);
			if (Math.abs(error.x()) > contract.contactSkin() || Math.abs(error.z()) > contract.contactSkin())
				throw new IllegalArgumentException("Polygon loses precision in local coordinates");
			contour.add(local);
		}
		var localPolygon = contour.stream().map(point -> new MapPoint(point.x(), point.z())).toList();
		double[] xs = contour.stream().mapToDouble(BoundaryVector::x).distinct().sorted().toArray();
		double[] zs = contour.stream().mapToDouble(BoundaryVector::z).distinct().sorted().toArray();
		// Rebasing must not merge distinct coordinates, so distinct counts before and after must
		// match. Adding 0d turns -0.0 into 0.0 because boxed Double.equals tells them apart, while
		// BoundaryVector already normalises them.
		if (xs.length != source.vertices().stream().map(point -> point.x() + 0d).distinct().count()
				|| zs.length != source.vertices().stream().map(point -> point.y() + 0d).distinct().count())
			throw new IllegalArgumentException("Polygon grid coordinates collapse");
		// E.g. a square has 2 distinct xs and 2 distinct zs, giving 1 cell; an L shape with 3 of
		// each gives 4 cells.
		int cells = (xs.length - 1) * (zs.length - 1);
		if (cells > contract.maxPolygonOutsideCells()) throw new IllegalArgumentException("Polygon exceeds grid cell budget");
		var bounds = new BoundaryBox(xs[0], zs[0], xs[xs.length - 1], zs[zs.length - 1]);
		var outside = new ArrayList<BoundaryBox>();
		for (int x = 1; x < xs.length; x++) {
			double mx = midpoint(xs[x - 1], xs[x]);
			for (int z = 1; z < zs.length; z++) {
				double mz = midpoint(zs[z - 1], zs[z]);
				// Each cell is classified only by testing its midpoint with MapPolygons.contains
				// against the local polygon; cells whose midpoint is outside become forbidden
				// boxes.
				if (!MapPolygons.contains(localPolygon, new MapPoint(mx, mz))) outside.add(new BoundaryBox(xs[x - 1], zs[z - 1], xs[x], zs[z]));
			}
		}
		return new BoundaryShape(origin, contour, rectanglePlanes(bounds), outside, cells);
	}

	private static double midpoint(double low, double high) {
		double midpoint = low + (high - low) / 2;
		// Fails when no double lies strictly between the bounds, e.g. low and Math.nextUp(low).
		if (!(low < midpoint && midpoint < high)) throw new IllegalArgumentException("Polygon grid cell has no representable interior");
		return midpoint;
	}

	/**
	 * Negative normals take negated minima, so normal·p ≤ offset reads x ≥ minX and z ≥ minZ.
	 */
	private static List<BoundaryPlane> rectanglePlanes(BoundaryBox box) {
		return List.of(new BoundaryPlane(new BoundaryVector(1, 0), box.maxX()), new BoundaryPlane(new BoundaryVector(-1, 0), -box.minX()),
				new BoundaryPlane(new BoundaryVector(0, 1), box.maxZ()), new BoundaryPlane(new BoundaryVector(0, -1), -box.minZ()));
	}
}
