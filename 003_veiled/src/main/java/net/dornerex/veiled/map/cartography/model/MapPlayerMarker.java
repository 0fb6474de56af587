package net.dornerex.veiled.map.cartography.model;

/** Player marker position, heading and region presence on a map page. */
public record MapPlayerMarker(MapPoint position, double heading, Presence presence) {
	public enum Presence { INSIDE, OUTSIDE, UNCONFIGURED }

	/** Projects a world position and yaw into the page's coordinate system, clamped to the page bounds. */
	public static MapPlayerMarker of(MapPage page, double x, double y, double z, double yaw) {
		MapPoint projected = page.projection().project(x, z);
		double radians = Math.toRadians(yaw);
		// A point one world unit ahead along yaw, where yaw 0 faces +Z. The heading is then
		// measured in page space, including any shear or rotation.
		MapPoint forward = page.projection().project(x - Math.sin(radians), z + Math.cos(radians));
		// A page without regions is UNCONFIGURED rather than OUTSIDE.
		Presence presence = page.worldRegions().isEmpty() ? Presence.UNCONFIGURED
			: page.worldRegions().stream().anyMatch(region -> region.contains(x, y, z))
				? Presence.INSIDE : Presence.OUTSIDE;
		// Only the position is clamped. The heading uses the unclamped projection, so it stays
		// correct for an off-page player.
		MapPoint position = new MapPoint(Math.clamp(projected.x(), 0, page.width()),
			Math.clamp(projected.y(), 0, page.height()));
		return new MapPlayerMarker(position,
			Math.atan2(forward.y() - projected.y(), forward.x() - projected.x()), presence);
	}
}
