/*
 * Computes an envelope's pose: a resting tilt of -1 to +1 degrees picked by the id hash, plus,
 * while animating, a lift of up to RAISE pixels and an extra tilt that overshoots and settles to
 * 3.2 degrees.
 */
package net.dornerex.veiled.client.screen;

final class EnvelopePose {
    private EnvelopePose() {}

    static float restingRotation(String id) {
        return (float) Math.toRadians((Math.floorMod(id.hashCode(), 5) - 2) * 0.5F);
    }

    static LetterPose animated(EnvelopeDockLayout.Placement placed, float progress) {
        String id = placed.model().id();
        // Tilt direction derived from the id hash.
        float direction = Math.floorMod(id.hashCode() >>> 3, 2) == 0 ? 1.0F : -1.0F;
        float settle = (float) Math.sin(progress * Math.PI * 3.0) * (1.0F - progress) * 6.0F;
        float angle = (float) Math.toRadians(direction * (3.2F * progress + settle));
        // The lift is capped so the envelope's top stays at least 2 pixels below y 0.
        float raise = Math.min(EnvelopeDockLayout.RAISE, Math.max(0, placed.restingBounds().top() - 2));
        return new LetterPose(-raise * progress, restingRotation(id) + angle);
    }
}
