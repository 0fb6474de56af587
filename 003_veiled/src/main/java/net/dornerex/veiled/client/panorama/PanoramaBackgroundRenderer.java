/*
 * Connects presentation snapshots to the GUI render state. extract discards the frame tied to the
 * previous panorama render state. Then, if the snapshot has no textures, it lets the built-in
 * panorama extract itself; otherwise it registers a new PanoramaRenderState with retained textures
 * and the snapshot pitch. draw later looks up that state, uses the fallback cube map when no frame
 * is registered, and reports and falls back when drawing throws. discard balances the retain taken
 * in extract, and both phases are timed through ClientDiagnostics.
 */
package net.dornerex.veiled.client.panorama;

import java.util.IdentityHashMap;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.panorama.minecraft.PanoramaTextures;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.PanoramaRenderState;

public final class PanoramaBackgroundRenderer {
    private record Frame(PanoramaTextures textures, float pitch) {}

    /**
     * Keys are compared by identity, so every state object created in extractFrame keeps its own
     * entry even if its fields equal another state's.
     */
    private static final IdentityHashMap<PanoramaRenderState, Frame> frames =
            new IdentityHashMap<>();

    private PanoramaBackgroundRenderer() {}

    public static void extract(GuiGraphicsExtractor graphics, int width, int height,
            PanoramaPresentation.Snapshot presentation) {
        long started = ClientDiagnostics.start();
        try {
            extractFrame(graphics, width, height, presentation);
        } finally {
            ClientDiagnostics.finish(DiagnosticStage.PANORAMA_EXTRACT, started, 1L);
        }
    }

    private static void extractFrame(GuiGraphicsExtractor graphics, int width, int height,
            PanoramaPresentation.Snapshot presentation) {
        Minecraft client = Minecraft.getInstance();
        GuiRenderState state = client.gameRenderer.gameRenderState().guiRenderState;
        // Releasing the previous state's frame first stops its retained textures and map entry
        // from piling up across frames.
        discard(state.panoramaRenderState);
        state.panoramaRenderState = null;
        PanoramaTextures textures = presentation.textures();
        if (textures == null) {
            // No frame is registered on this path, so drawFrame will render the fallback for
            // whatever state the built-in panorama produces.
            client.gameRenderer.panorama().extractRenderState(graphics, width, height);
            return;
        }
        PanoramaRenderState panorama = new PanoramaRenderState(presentation.yaw());
        // The pitch is stored beside the textures because the render state carries only yaw;
        // drawFrame uses this stored pitch rather than its pitch argument.
        frames.put(panorama, new Frame(textures.retain(), presentation.pitch()));
        state.panoramaRenderState = panorama;
    }

    public static void draw(CubeMap fallback, float pitch, float yaw,
            PanoramaRenderState state) {
        long started = ClientDiagnostics.start();
        try {
            drawFrame(fallback, pitch, yaw, state);
        } finally {
            ClientDiagnostics.finish(DiagnosticStage.PANORAMA_DRAW_SUBMIT, started, 1L);
        }
    }

    private static void drawFrame(CubeMap fallback, float pitch, float yaw,
            PanoramaRenderState state) {
        Frame frame = frames.get(state);
        if (frame == null) {
            fallback.render(pitch, yaw);
            return;
        }
        try {
            // Draws with the stored pitch but the caller's yaw.
            frame.textures().draw(frame.pitch(), yaw);
        } catch (RuntimeException unavailable) {
            // The textures are reported through rejectTexture, and the fallback still draws this
            // frame; the entry stays registered until discard removes it.
            ClientPanoramas.rejectTexture(frame.textures());
            fallback.render(pitch, yaw);
            Veiled.LOGGER.warn("Panorama rendering failed; using the resource-pack background",
                    unavailable);
        }
    }

    public static void discard(PanoramaRenderState state) {
        Frame frame = frames.remove(state);
        if (frame != null) frame.textures().release();
    }
}
