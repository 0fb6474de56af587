/*
 * Reasons a camera action can be rejected, carried by CameraRejectedException.
 */
package net.dornerex.veiled.game.items.photography;

public enum CameraRejectionReason {
	NO_LENS,
	NO_FILM,
	FILM_EXHAUSTED,
	NO_FLASH,
	EXPOSURE_PENDING
}
