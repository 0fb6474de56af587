/*
 * Derives each envelope's tilt and hover motion from its id's hash, so a given letter always gets
 * the same resting tilt and turn direction.
 */
package net.dornerex.veiled.client.screen.book.workspace;

final class EnvelopePose {
    private EnvelopePose() {}

    static float restingRotation(String id) {
        // One of five tilts from -1 to +1 degree in half-degree steps.
        return (float)Math.toRadians((Math.floorMod(id.hashCode(), 5) - 2) * 0.5F);
    }

    static LetterPose animated(EnvelopeDockLayout.Placement placed, float progress) {
        String id = placed.model().id();
        float direction = Math.floorMod(id.hashCode() >>> 3, 2) == 0 ? 1.0F : -1.0F;
        // A damped sine that is zero at progress 0 and 1, so the fully raised turn is 3.2 degrees.
        float wiggle = (float)Math.sin(progress * Math.PI * 3.0) * (1.0F - progress) * 6.0F;
        float turn = (float)Math.toRadians(direction * (3.2F * progress + wiggle));
        // Capped at RAISE and at the envelope's top minus 2, so a raised envelope's top stays at
        // y=2 or below.
        float lift = Math.min(EnvelopeDockLayout.RAISE, Math.max(0, placed.restingBounds().top() - 2));
        return new LetterPose(-lift * progress, restingRotation(id) + turn);
    }
}
