/*
 * Holds the latest route from the server and draws particles along the nearby part of it every
 * fifth tick. update() replaces the route and restarts progress, while progress() only moves it
 * forward. reconcile() and the tick drop the route once it no longer matches the game view's
 * required position. register() reads the visibility distance once, before hooking the tick.
 */
package net.dornerex.veiled.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.config.ConfigStore;
import net.dornerex.veiled.network.payload.NavigationRoutePayload;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

/** Draws the nearby part of the current navigation route as particles. */
public final class NavigationPathRenderer {
    private static NavigationRoutePayload guidance;
    private static int tick;
    private static double visibilityDistance;
    private static int routeSegment;

    private NavigationPathRenderer() {
    }

    public static void register() {
        visibilityDistance = ConfigStore.loadNavigationSettings().visibilityDistance();
        ClientTickEvents.END_CLIENT_TICK.register(NavigationPathRenderer::onTick);
    }

    public static void update(NavigationRoutePayload payload) {
        // An empty waypoint list is stored as no route, which stops drawing.
        guidance = payload.route().waypoints().isEmpty() ? null : payload;
        routeSegment = 0;
    }

    public static void progress(int segmentIndex) {
        // Taking the maximum ignores late or repeated updates, so a report of segment 2 after
        // segment 4 keeps 4.
        routeSegment = Math.max(routeSegment, segmentIndex);
    }

    public static void clear() {
        guidance = null;
    }

    /**
     * True only for the same match and phase, with a destination equal to the required position in
     * kind, level, coordinates and radius, while the player is not there yet. A missing view or
     * required position never matches.
     */
    public static boolean matches(NavigationRoutePayload payload, PlayerGameView view) {
        if (view == null || view.requiredPosition() == null) return false;
        if (!view.matchId().equals(payload.matchId()) || view.phase() != payload.phase()) return false;
        var destination = payload.destination();
        var required = view.requiredPosition();
        return !required.atRequiredPosition()
                && destination.kind() == required.kind()
                && destination.levelId().equals(required.levelId())
                && destination.x() == required.x()
                && destination.y() == required.y()
                && destination.z() == required.z()
                && destination.radius() == required.radius();
    }

    public static void reconcile(PlayerGameView view) {
        if (guidance != null && !matches(guidance, view)) clear();
    }

    @SuppressWarnings("null")
    private static void onTick(Minecraft minecraft) {
        if (++tick % 5 != 0 || guidance == null || minecraft.player == null || minecraft.level == null) return;
        var view = ClientGameState.view();
        if (!matches(guidance, view)) {
            clear();
            return;
        }
        var target = guidance.destination();
        // In another dimension the route is kept, but nothing is drawn.
        if (!minecraft.level.dimension().identifier().toString().equals(target.levelId())) return;
        double dx = minecraft.player.getX() - target.x();
        double dz = minecraft.player.getZ() - target.z();
        // Stops drawing on arrival: within the radius horizontally and at most 3 blocks
        // vertically. For example, radius 2 at dx 1, dz 1 gives 1 + 1 ≤ 4, so that counts as
        // arrived.
        if (dx * dx + dz * dz <= target.radius() * target.radius()
                && Math.abs(minecraft.player.getY() - target.y()) <= 3) return;
        for (var point : GuidanceParticles.localRoute(guidance.route(), routeSegment,
                minecraft.player.position(), visibilityDistance)) {
            minecraft.level.addParticle(ParticleTypes.END_ROD, point.x, point.y + 0.12, point.z, 0, 0, 0);
        }
    }
}
