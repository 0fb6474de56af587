/*
 * Holds the values typed into the region form and turns them into a validated MapWorldRegion.
 * parse reads each field from a map keyed by the form's translation keys. toRegion then attaches
 * an id and throws IllegalArgumentException if CartographyValidator rejects the result.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.map.model.geometry.PolygonArea;

public record CartographyRegionDraft(String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int priority, List<MapPoint> footprint) {
	public CartographyRegionDraft {
		// List.copyOf makes the footprint unmodifiable and throws on a null list or a null point.
		footprint = List.copyOf(footprint);
	}

	public static CartographyRegionDraft parse(final Map<String, String> values) {
		return new CartographyRegionDraft(values.get("screen.veiled.cartography.region_name"), integer(values, "min_x"), integer(values, "min_y"),
				integer(values, "min_z"), integer(values, "max_x"), integer(values, "max_y"), integer(values, "max_z"),
				integer(values, "priority"), vertices(values.get("screen.veiled.cartography.footprint")));
	}

	public MapWorldRegion toRegion(final String id) {
		final MapWorldRegion region = new MapWorldRegion(id, name, minX, minY, minZ, maxX, maxY, maxZ, priority, footprint);
		if (!CartographyValidator.validRegion(region))
			throw new IllegalArgumentException("Invalid world region");
		return region;
	}

	private static int integer(final Map<String, String> values, final String key) {
		// A missing or non-numeric field makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(values.get("screen.veiled.cartography." + key));
	}

	private static List<MapPoint> vertices(final String value) {
		// An empty or blank footprint field yields no vertices.
		if (value == null || value.isBlank())
			return List.of();
		final List<MapPoint> points = new ArrayList<>();
		// "0,0; 16,0; 16,16" gives three points; a trailing semicolon is ignored because
		// String.split drops trailing empty strings, but an empty pair in the middle fails the
		// two-part check.
		for (final String pair : value.split(";")) {
			final String[] coordinates = pair.trim().split(",");
			if (coordinates.length != 2)
				throw new IllegalArgumentException("Enter X,Z pairs separated by semicolons");
			points.add(new MapPoint(Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim())));
		}
		return new PolygonArea(points).vertices();
	}
}
