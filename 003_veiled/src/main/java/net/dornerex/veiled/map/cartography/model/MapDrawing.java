package net.dornerex.veiled.map.cartography.model;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.map.cartography.raster.PixelLayer;

/**
 * Authored drawing content of a map page.
 *
 * @param pixels Bitmap layer of the page.
 * @param elements Overlay elements, in order.
 */
public record MapDrawing(PixelLayer pixels, List<MapElement> elements) {
	/**
	 * Pixels are required. Elements are copied into an immutable list, which rejects null
	 * elements.
	 */
	public MapDrawing {
		Objects.requireNonNull(pixels);
		elements = List.copyOf(elements);
	}

	/**
	 * Drawing with an empty pixel layer.
	 */
	public MapDrawing(List<MapElement> elements) {
		this(PixelLayer.empty(), elements);
	}

	public static MapDrawing empty() {
		return new MapDrawing(PixelLayer.empty(), List.of());
	}
}
