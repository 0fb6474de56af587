/*
 * Camera focal-length state whose constructor rejects a null id and any non-finite, zero or
 * negative length.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.UUID;

public record CameraState(UUID cameraId, double focalLengthMm) {
	public CameraState {
		if (cameraId == null || !Double.isFinite(focalLengthMm) || focalLengthMm <= 0) {
			throw new IllegalArgumentException("Invalid camera state");
		}
	}
}
