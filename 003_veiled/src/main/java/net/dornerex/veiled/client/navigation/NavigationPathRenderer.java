/*
 * Shows END_ROD particle trails along navigation routes sent by the server, holding at most one
 * legacy route payload and one spatial route at a time. Updates replace a route and restart
 * segment progress, progress() only advances it, and reconcile() or clear() drop routes that the
 * game state no longer supports. On each end-of-tick callback installed by register(), the spatial
 * route takes precedence. It is dropped as soon as its spatial context or target changes;
 * otherwise particles near the player are drawn every fifth tick, unless the player is already
 * inside the destination. The legacy route is drawn the same way, after checking that it still
 * matches the personal objective.
 */
package net.dornerex.veiled.client.navigation;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.presentation.GuidanceParticles;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.config.persistence.ConfigStore;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationRoutePayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PositionView;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Renders temporary guidance particles for server-computed, player-local paths.
 */
public final class NavigationPathRenderer {
    /**
     * Particles are spawned every fifth client tick.
     */
    private static final int PARTICLE_INTERVAL = 5;

    /**
     * Legacy route. Incoming legacy routes are ignored while a spatial sequence is active, and
     * this one is discarded whenever a spatial route arrives.
     */
    private static NavigationRoutePayload guidance;
    private static GuidanceRoute spatialGuidance;
    private static int tick;
    /**
     * Read from config only in register(), so later config changes are not picked up.
     */
    private static double visibilityDistance;

    /**
     * Furthest route segment reported through {@link #progress(int)}.
     */
    private static int routeSegment;

    private NavigationPathRenderer() {
    }

    public static void register() {
        visibilityDistance = ConfigStore.loadNavigationSettings().visibilityDistance();
        ClientTickEvents.END_CLIENT_TICK.register(NavigationPathRenderer::onTick);
    }

    public static void update(NavigationRoutePayload payload) {
        // A positive spatial sequence means the spatial channel is in charge, so legacy payloads
        // are dropped.
        if (ClientSpatialState.sequence() > 0L) return;
        // An empty waypoint list is treated as no route.
        guidance = payload.route().waypoints().isEmpty() ? null : payload;
        routeSegment = 0;
    }
    public static void update(GuidanceRoute route) {
        // A spatial route always replaces the legacy one, even when it is empty and so clears
        // both.
        guidance = null;
        spatialGuidance = route.route().waypoints().isEmpty() ? null : route;
        routeSegment = 0;
    }

    /**
     * Records the latest route segment; the index never moves backwards.
     */
    public static void progress(int segmentIndex) {
        // Repeated or late reports cannot rewind the trail: reporting 3 then 2 keeps 3. Only the
        // two update methods reset it to 0; clear() does not.
        routeSegment = Math.max(routeSegment, segmentIndex);
    }

    public static void clear() {
        guidance = null;
        spatialGuidance = null;
    }

    /**
     * Returns whether a path still identifies the active incomplete personal objective.
     */
    public static boolean matches(NavigationRoutePayload payload, PlayerGameView view) {
        if (view == null || view.requiredPosition() == null
                || !view.matchId().equals(payload.matchId()) || view.phase() != payload.phase())
            return false;
        var destination = payload.destination();
        var current = view.requiredPosition();
        // Compares every destination field exactly, so any change of kind, level, coordinates or
        // radius, or reaching the position, invalidates the route.
        return !current.atRequiredPosition()
                && destination.kind() == current.kind()
                && destination.levelId().equals(current.levelId())
                && destination.x() == current.x()
                && destination.y() == current.y()
                && destination.z() == current.z()
                && destination.radius() == current.radius();
    }

    /**
     * Drops guidance when local synchronized state no longer supports its route.
     */
    public static void reconcile(PlayerGameView view) {
        if (guidance != null && !matches(guidance, view)) clear();
    }

    private static void onTick(Minecraft minecraft) {
        if (spatialGuidance != null) {
            var route = spatialGuidance;
            // A new context, another sequence or a different target discards the route at once,
            // before the tick throttle applies.
            if (!ClientSpatialState.matches(route.target().contextId(), route.contextSequence())
                    || !route.target().equals(ClientSpatialState.target())) {
                spatialGuidance = null; return;
            }
            // tick advances on every call that gets this far, so particles appear on every fifth
            // such call. The route's dimension string must equal the current level id.
            if (++tick % PARTICLE_INTERVAL != 0 || minecraft.player == null || minecraft.level == null
                    || !minecraft.level.dimension().identifier().toString().equals(route.dimension())) return;
            if (route.target().destination().contains(minecraft.player.getX(), minecraft.player.getY(),
                    minecraft.player.getZ())) return;
            for (var point : GuidanceParticles.localRoute(route.route(), routeSegment, minecraft.player.position(),
                    visibilityDistance)) {
                // Raised 0.12 blocks and spawned with zero velocity, so the particles hang just
                // above the path.
                minecraft.level.addParticle(ParticleTypes.END_ROD, point.x, point.y + 0.12d, point.z, 0.0d, 0.0d, 0.0d);
            }
            return;
        }
        // Reached only when there is no spatial route; the tick counter is shared with the spatial
        // branch.
        if (++tick % PARTICLE_INTERVAL != 0 || guidance == null
                || minecraft.player == null || minecraft.level == null) return;
        var view = ClientGameState.view();
        if (!matches(guidance, view)) { clear(); return; }
        var destination = guidance.destination();
        // In another dimension the route is kept but not drawn.
        if (!minecraft.level.dimension().identifier().toString().equals(destination.levelId())) return;
        // Arrival compares the squared horizontal distance with the squared radius and allows 3
        // blocks of height difference. With radius 2 and offsets dx=1, dz=1, the distance 2 is
        // within 4, so a player 2 blocks above sees no particles while one 4 blocks above still
        // does.
        double horizontal = minecraft.player.getX() - destination.x();
        horizontal *= horizontal;
        horizontal += (minecraft.player.getZ() - destination.z())
                * (minecraft.player.getZ() - destination.z());
        if (horizontal <= destination.radius() * destination.radius()
                && Math.abs(minecraft.player.getY() - destination.y()) <= 3.0d) return;
        for (var point : GuidanceParticles.localRoute(guidance.route(), routeSegment,
                minecraft.player.position(), visibilityDistance)) {
            minecraft.level.addParticle(ParticleTypes.END_ROD,
                    point.x, point.y + 0.12d, point.z,
                    0.0d, 0.0d, 0.0d);
        }
    }

}
