/*
 * Draws the room panorama behind screens while room navigation is required, except on the panorama
 * preview screen, then darkens it by the room's veil alpha. If extraction throws or leaves no
 * panorama frame state, the partial state is discarded and a solid colour fills the screen
 * instead.
 */
package net.dornerex.veiled.client.panorama;

import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class RoomPresentation {
    private RoomPresentation() {}

    public static void extract(Screen screen, GuiGraphicsExtractor graphics) {
        if (!RoomNavigation.required() || screen instanceof PanoramaPreviewScreen) return;
        var client = Minecraft.getInstance();
        var withheld = client.gameRenderer.gameRenderState().guiRenderState;
        var width = client.getWindow().getGuiScaledWidth();
        var height = client.getWindow().getGuiScaledHeight();
        var room = ClientPanoramaPresentation.room();
        try {
            PanoramaBackgroundRenderer.extract(graphics, width, height, room);
            if (withheld.panoramaRenderState == null) {
                // Thrown so a missing frame takes the same fallback path as an extraction failure.
                throw new IllegalStateException("No complete panorama frame");
            }
            if (room.veilAlpha() > 0) {
                // Shifting the alpha into the top byte gives black at that opacity, e.g. 128
                // becomes 0x80000000.
                graphics.fill(0, 0, width, height, room.veilAlpha() << 24);
            }
        } catch (RuntimeException unavailable) {
            PanoramaBackgroundRenderer.discard(withheld.panoramaRenderState);
            withheld.panoramaRenderState = null;
            graphics.fill(0, 0, width, height, 0xFF161B22);
        }
    }
}
