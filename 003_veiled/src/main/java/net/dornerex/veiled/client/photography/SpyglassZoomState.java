/*
 * Holds one shared magnification model and resets it whenever first-person scoping starts or
 * stops, a check repeated on each tick, scroll and FOV query. Scrolling is consumed only while
 * scoping with no screen open, and the FOV is narrowed by the chosen magnification.
 */
package net.dornerex.veiled.client.photography;

import net.minecraft.client.Minecraft;

/** Lifecycle and input integration for spyglass magnification. */
public final class SpyglassZoomState {

	private static final SpyglassZoomModel zoom = new SpyglassZoomModel();
	private static boolean scoping;

	private SpyglassZoomState() {
	}

	public static void tick(Minecraft client) {
		updateSession(client);
	}

	public static void reset() {
		scoping = false;
		zoom.reset();
	}

	private static boolean updateSession(Minecraft client) {
		boolean active = client.player != null && client.level != null
				&& client.getCameraEntity() == client.player
				&& client.options.getCameraType().isFirstPerson()
				&& client.player.isScoping();
		// Resetting on each transition keeps one scoping session's magnification from carrying
		// into the next.
		if (active != scoping) {
			zoom.reset();
			scoping = active;
		}
		return active;
	}

	public static boolean scroll(Minecraft client, double vertical) {
		// Reports false, leaving the scroll unclaimed, when a screen is open, the delta is zero or
		// not finite, or the player is not scoping.
		if (client.gui.screen() != null || vertical == 0 || !Double.isFinite(vertical)
				|| !updateSession(client)) return false;
		zoom.scroll(vertical);
		return true;
	}

	/** Narrows the vanilla spyglass FOV by the extra magnification. */
	public static float adjustFov(Minecraft client, float vanillaSpyglassFov) {
		if (!updateSession(client)) return vanillaSpyglassFov;
		float factor = zoom.magnificationRelativeToVanilla();
		if (factor == 1) return vanillaSpyglassFov;
		double baseRadians = Math.toRadians(vanillaSpyglassFov);
		double tangent = Math.tan(baseRadians / 2);
		// The tangent of the half-angle is divided by the factor, e.g. a 10° FOV at factor 1.5
		// becomes 2*atan(tan 5°/1.5), about 6.68°.
		return (float) Math.toDegrees(2 * Math.atan(tangent / factor));
	}
}
