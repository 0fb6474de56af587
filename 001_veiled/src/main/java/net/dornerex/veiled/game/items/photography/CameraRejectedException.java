/*
 * Exception carrying a CameraRejectionReason, with the reason's constant name as its message. A
 * null reason throws at construction.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.Objects;

public final class CameraRejectedException extends IllegalStateException {
	private final CameraRejectionReason reason;

	public CameraRejectedException(CameraRejectionReason reason) {
		super(Objects.requireNonNull(reason).name());
		this.reason = reason;
	}

	public CameraRejectionReason reason() { return reason; }
}
