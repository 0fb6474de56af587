/*
 * Keeps one zoom model per scoping session and resets it whenever first-person scoping turns on or
 * off, so each session starts at vanilla zoom. Every public method rechecks the session first.
 */
package net.dornerex.veiled.client;

import net.minecraft.client.Minecraft;

/** Adjusts only vanilla's already computed spyglass FOV during first-person use. */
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
        boolean active = client.player != null
                && client.level != null
                && client.getCameraEntity() == client.player
                && client.options.getCameraType().isFirstPerson()
                && client.player.isScoping();
        if (active != scoping) {
            zoom.reset();
            scoping = active;
        }
        return active;
    }

    public static boolean scroll(Minecraft client, double amount) {
        // Returns false without zooming when a screen is open, the amount is zero or not finite,
        // or the player is not scoping.
        if (client.gui.screen() != null || amount == 0.0 || !Double.isFinite(amount) || !updateSession(client)) return false;
        zoom.scroll(amount);
        return true;
    }

    @SuppressWarnings("null")
    public static float adjustFov(Minecraft client, float vanillaFov) {
        if (!updateSession(client)) return vanillaFov;
        float magnification = zoom.magnificationRelativeToVanilla();
        if (magnification == 1.0f) return vanillaFov;
        // Divides the half-angle tangent by the magnification. For example, 60 degrees at 0.5x
        // gives tan 30° ≈ 0.577 / 0.5 ≈ 1.155, which becomes about 98 degrees.
        return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(vanillaFov) / 2.0) / magnification));
    }
}
