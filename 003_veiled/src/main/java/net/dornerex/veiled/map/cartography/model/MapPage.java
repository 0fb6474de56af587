/*
 * Bundles one page's size, projection, drawing, hotspots and world regions; both lists are copied
 * into unmodifiable lists.
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.List;

/** Page of a multi-page map item. */
public record MapPage(
	String id, String displayName, int width, int height, MapProjection projection, MapDrawing drawing,
	List<MapHotspot> hotspots, List<MapWorldRegion> worldRegions
) {
	public MapPage {
		hotspots = List.copyOf(hotspots);
		worldRegions = List.copyOf(worldRegions);
	}
}
