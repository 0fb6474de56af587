/*
 * Shows one photograph in a pannable, zoomable viewport above a row of five buttons, with its
 * dimension, position, facing and phase listed under the title. The constructor copies the decoded
 * pixels into a texture registered under a random id and wraps its release in a lease. init() lays
 * out the buttons and gives the viewport model the space between the metadata and the footer, and
 * rendering, the buttons, wheel and middle-drag all act through that model. The texture is
 * released once, when the screen is removed.
 */
package net.dornerex.veiled.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.photography.PhotoDecoder;
import net.dornerex.veiled.client.photography.PhotoViewportModel;
import net.dornerex.veiled.client.screen.widgets.GuiTextureLease;
import net.dornerex.veiled.network.payload.photography.PhotographViewPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Viewer for a photograph with zoom and pan. */
public final class PhotographScreen extends Screen {
    private final Identifier textureId;
    private final GuiTextureLease textureLease;
    private final int imageWidth;
    private final int imageHeight;
    private final Component metadata;
    /**
     * Guards releaseTexture() so the lease is released at most once.
     */
    private boolean released;
    private final PhotoViewportModel viewport;
    private int imageTop;
    private int imageBottom;
    /**
     * True while a middle-button drag that began inside the image is moving the view.
     */
    private boolean panning;

    public PhotographScreen(PhotographViewPayload payload, PhotoDecoder.Pixels pixels) {
        super(Component.translatable("screen.veiled.photograph.title"));
        metadata = Component.translatable("screen.veiled.photograph.metadata",
                payload.dimension(), String.format(Locale.ROOT, "%.1f, %.1f, %.1f",
                        payload.x(), payload.y(), payload.z()), String.format(Locale.ROOT,
                        "%.1f° / %.1f°", payload.yaw(), payload.pitch()), payload.phase());
        // Pixels are copied one by one, so the texture holds its own copy of the decoded
        // photograph.
        NativeImage image = new NativeImage(pixels.width(), pixels.height(), false);
        DynamicTexture texture = null;
        try {
            for (int y = 0; y < pixels.height(); y++) {
                for (int x = 0; x < pixels.width(); x++) {
                    image.setPixel(x, y, pixels.pixel(x, y));
                }
            }
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            viewport = new PhotoViewportModel(imageWidth, imageHeight);
            // A random id per screen keeps two open photographs from overwriting each other's
            // texture.
            textureId = Veiled.id("photograph/" + UUID.randomUUID());
            texture = new DynamicTexture(() -> "veiled photograph", image);
            TextureManager manager = minecraft.getTextureManager();
            manager.register(textureId, texture);
            textureLease = new GuiTextureLease(() -> manager.release(textureId));
        } catch (RuntimeException | Error failure) {
            // If the texture was created it owns the image and closing it frees both; otherwise
            // only the image exists to close. The failure is then rethrown.
            if (texture == null) image.close();
            else texture.close();
            throw failure;
        }
    }

    @Override
    protected void init() {
        super.init();
        int footer = Math.max(0, height - 30);
        int gap = 4;
        // Five cells and four 4-pixel gaps share the width minus 32, capped at 100 each; at width
        // 400 each cell is (400 - 48) / 5 = 70 and the row starts at x = (400 - 366) / 2 = 17.
        int cell = Math.max(1, Math.min(100, (width - 32 - 4 * gap) / 5));
        int x = Math.max(0, (width - (cell * 5 + gap * 4)) / 2);
        // Each press zooms by a factor of 1.2 around the viewport centre, and minus uses the exact
        // inverse so they cancel out.
        addRenderableWidget(Button.builder(Component.literal("−"),
                button -> viewport.zoomAtCenter(1.0D / 1.2D)).bounds(x, footer, cell, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"),
                button -> viewport.zoomAtCenter(1.2D)).bounds(x + cell + gap, footer, cell, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.photograph.fit"),
                button -> viewport.fit()).bounds(x + 2 * (cell + gap), footer, cell, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.veiled.photograph.fit"))).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.photograph.reset"),
                button -> viewport.resetPosition()).bounds(x + 3 * (cell + gap), footer, cell, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.veiled.photograph.reset"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"),
                button -> onClose()).bounds(x + 4 * (cell + gap), footer, cell, 20).build());
        // At most three metadata lines are counted, matching the three that rendering draws.
        int metadataLines = Math.min(3, font.split(metadata, Math.max(1, width - 32)).size());
        // Leaves room for the metadata plus the hint line; with a line height of 9 and two
        // metadata lines the image starts at 34 + 18 + 13 = 65.
        imageTop = Math.min(footer, 34 + metadataLines * font.lineHeight + 9 + 4);
        // Clamping to imageTop keeps the height non-negative on very short windows, where
        // rendering then skips the image.
        imageBottom = Math.max(imageTop, footer - 4);
        // The viewport gets a 16-pixel margin on each side, matching the scissor used in
        // rendering.
        viewport.viewport(Math.min(16, width), imageTop, Math.max(0, width - 32),
                imageBottom - imageTop);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xD0101518);
        if (imageBottom > imageTop && width > 32) {
            // The lease is retained for this frame's render state so the texture is not released
            // before the queued draw uses it.
            textureLease.retainFor(graphics.guiRenderState);
            graphics.enableScissor(16, imageTop, width - 16, imageBottom);
            try {
                // The whole texture is scaled into the viewport's current draw size and offset,
                // and the scissor crops whatever is panned outside the image area.
                graphics.blit(RenderPipelines.GUI_TEXTURED, textureId, viewport.x(), viewport.y(),
                        0.0F, 0.0F, viewport.drawWidth(), viewport.drawHeight(), imageWidth,
                        imageHeight, imageWidth, imageHeight, -1);
            } finally {
                // Disabling in finally keeps a failed draw from leaving the clip active for the
                // widgets drawn after it.
                graphics.disableScissor();
            }
        }
        if (imageBottom > imageTop && width > 32) OnboardingExposure.participantTopic(
                this, "camera.view", textureId);
        graphics.text(font, title, width / 2 - font.width(title) / 2, 18, 0xFFF2E8D2, false);
        List<FormattedCharSequence> lines = font.split(metadata, Math.max(1, width - 32));
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            graphics.text(font, lines.get(i), 16, 34 + i * font.lineHeight, 0xFFB9B2A1, false);
        }
        // Drawn just above the image area, in the space init() set aside for it.
        graphics.text(font, Component.translatable("screen.veiled.photograph.hint"),
                16, imageTop - font.lineHeight - 2, 0xFFB9B2A1, false);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (viewport.contains(x, y) && vertical != 0.0D) {
            // Each wheel step is an exponent of 1.2 centred on the cursor: two steps up zoom by
            // 1.44, one step down by 1/1.2.
            viewport.zoom(Math.pow(1.2D, vertical), x, y);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so a middle click on a widget never starts a pan.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (viewport.contains(event.x(), event.y()) && event.button() == 2) {
            panning = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (panning) {
            viewport.pan(dx, dy);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any middle-button release ends panning, even outside the image.
        if (event.button() == 2) panning = false;
        return super.mouseReleased(event);
    }

    @Override
    public void tick() {
        // Losing focus ends panning, because the button release may then go to another window.
        if (!minecraft.getWindow().isFocused()) panning = false;
    }

    @Override
    public void removed() {
        panning = false;
        // Removal is the single point where the texture is given back; the flag makes later calls
        // do nothing.
        releaseTexture();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void releaseTexture() {
        if (released) return;
        released = true;
        textureLease.release();
    }
}
