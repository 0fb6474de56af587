/*
 * Boundary input of ID, reason, play area and vertical policy, all required non-null; the ID must
 * be non-blank and at most 80 UTF-16 chars.
 */
package net.dornerex.veiled.position.boundary;

import java.util.Objects;

import net.dornerex.veiled.map.model.geometry.PlayArea;

public record BoundaryVolume(String id, BoundaryReason reason, PlayArea geometry, VerticalPolicy verticalPolicy) {
	public BoundaryVolume {
		Objects.requireNonNull(id);
		Objects.requireNonNull(reason);
		Objects.requireNonNull(geometry);
		Objects.requireNonNull(verticalPolicy);
		if (id.isBlank() || id.length() > BoundaryLimits.MAX_VOLUME_ID_CHARS) throw new IllegalArgumentException("Invalid boundary identity");
	}
}
