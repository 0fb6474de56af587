/*
 * Groups the circular play area and the vertical play bounds with a world revision number.
 */
package net.dornerex.veiled.acoustic;

import net.dornerex.veiled.map.CircularPlayArea;
import net.dornerex.veiled.map.VerticalPlayBounds;

public record GeometryRevision(CircularPlayArea area,
                               VerticalPlayBounds bounds,
                               long worldRevision) {
}
