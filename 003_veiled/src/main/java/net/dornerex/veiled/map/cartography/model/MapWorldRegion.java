/*
 * A point lies in a region when it is inside the half-open box and, if a footprint is set, inside
 * that X/Z polygon. overlaps() first compares the boxes and then the outlines, where the outline
 * is the box's X/Z rectangle when no footprint is set.
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.List;

/** Half-open world box, optionally narrowed by a footprint polygon, mapped to one page. */
public record MapWorldRegion(
	String id, String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int priority,
	List<MapPoint> footprint
) {
	public MapWorldRegion {
		footprint = footprint == null ? List.of() : List.copyOf(footprint);
	}

	public MapWorldRegion(
		String id, String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int priority
	) {
		this(id, name, minX, minY, minZ, maxX, maxY, maxZ, priority, List.of());
	}

	public MapWorldRegion(
		String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int priority
	) {
		this(id, id, minX, minY, minZ, maxX, maxY, maxZ, priority);
	}

	public boolean contains(double x, double y, double z) {
		return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ
			&& (footprint.isEmpty() || MapPolygons.contains(footprint, new MapPoint(x, z)));
	}

	public boolean overlaps(MapWorldRegion other) {
		// Boxes that are disjoint on any axis don't overlap. Faces that only touch also count as
		// disjoint because the bounds are half-open.
		if (minX >= other.maxX || maxX <= other.minX || minY >= other.maxY || maxY <= other.minY
			|| minZ >= other.maxZ || maxZ <= other.minZ) return false;
		List<MapPoint> a = outline(), b = other.outline();
		// A vertex inside the other outline catches cases where one outline contains the other.
		if (a.stream().anyMatch(p -> MapPolygons.contains(b, p)) || b.stream().anyMatch(p -> MapPolygons.contains(a, p))) return true;
		// Edge crossings catch shapes where neither outline holds a vertex of the other, such as
		// two rectangles crossed like a plus. The modulo closes each polygon.
		for (int i = 0; i < a.size(); i++) for (int j = 0; j < b.size(); j++)
			if (MapPolygons.intersects(a.get(i), a.get((i + 1) % a.size()), b.get(j), b.get((j + 1) % b.size()))) return true;
		return false;
	}

	public List<MapPoint> outline() {
		return footprint.isEmpty()
			? List.of(new MapPoint(minX, minZ), new MapPoint(maxX, minZ), new MapPoint(maxX, maxZ), new MapPoint(minX, maxZ))
			: footprint;
	}
}
