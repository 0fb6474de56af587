package net.dornerex.veiled.map.cartography.model;

/** Page-local overlay element of a map drawing. */
public sealed interface MapElement permits MapElement.Label {

	/** Identifier of the element. */
	String id();

	/** Text label placed at a map position. */
	record Label(String id, MapPoint position, String text, int color, MapLabelStyle style) implements MapElement {
		/**
		 * A null style is replaced by DEFAULT, so style() is never null.
		 */
		public Label { if (style == null) style = MapLabelStyle.DEFAULT; }
		public Label(String id, MapPoint position, String text, int color) {
			this(id, position, text, color, MapLabelStyle.DEFAULT);
		}
	}
}
