/*
 * Sizes and draws locator markers from the stored presentation. The camera entity's distance to
 * the waypoint goes to LocatorMarkerScale together with the map diameter and mode. In HEADS mode
 * the head renderer is tried first, and a plain sprite at dot scale is drawn when it declines.
 * Both paths centre the quad on the 9-pixel slot by offsetting it by half the size difference.
 */
package net.dornerex.veiled.client.locator;

import net.dornerex.veiled.config.LocatorBarMode;
import net.dornerex.veiled.network.payload.LocatorPresentationPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

/** Draws each locator marker as one distance-scaled quad centred on the vanilla 9-pixel slot. */
public final class LocatorMarkerRenderer {
    private LocatorMarkerRenderer() {}

    /** Returns the scaled marker size, or 9 without a presentation or camera entity. */
    public static int size(TrackedWaypoint waypoint) {
        LocatorPresentationPayload state = ClientLocatorBarState.presentation();
        Entity passenger = Minecraft.getInstance().getCameraEntity();
        // Falling back to 9 matches the vanilla slot, so layout is unchanged while there is no
        // presentation or camera.
        if (state == null || passenger == null) return 9;
        return LocatorMarkerScale.size(Math.sqrt(waypoint.distanceSquared(passenger)),
                state.mapDiameter(), state.mode());
    }

    public static void render(GuiGraphicsExtractor graphics, Identifier sprite, int x, int y,
            int tint, TrackedWaypoint waypoint) {
        LocatorPresentationPayload state = ClientLocatorBarState.presentation();
        Entity passenger = Minecraft.getInstance().getCameraEntity();
        // A disabled mode draws nothing here, while size still returns the scale's result of 0 for
        // it.
        if (state == null || passenger == null || !state.mode().enabled()) return;
        double distance = Math.sqrt(waypoint.distanceSquared(passenger));
        if (state.mode() == net.dornerex.veiled.config.LocatorBarMode.HEADS) {
            int head = LocatorMarkerScale.size(distance, state.mapDiameter(),
                    net.dornerex.veiled.config.LocatorBarMode.HEADS);
            // Offset example: a 15-pixel head gives (9 - 15) / 2 = -3, so it overhangs each slot
            // edge by three pixels.
            if (PlayerHeadMarkerRenderer.render(graphics, waypoint, x + (9 - head) / 2,
                    y + (9 - head) / 2, head, tint)) return;
        }
        int size = LocatorMarkerScale.size(distance, state.mapDiameter(),
                net.dornerex.veiled.config.LocatorBarMode.DOTS);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x + (9 - size) / 2,
                y + (9 - size) / 2, size, size, tint);
    }
}
