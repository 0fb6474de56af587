package net.dornerex.veiled.map.cartography.model;

/** Presentation settings of a label: category, visible zoom range and priority. */
public record MapLabelStyle(String category, double minimumZoom, double maximumZoom, int priority) {
	/**
	 * Style applied by MapElement.Label when the style is omitted or null.
	 */
	public static final MapLabelStyle DEFAULT = new MapLabelStyle("", 0, 32, 0);
}
