/*
 * Previews a single panorama reference with its own presentation, which
 * ClientPanoramaPresentation.advanceFrame advances each frame. Mouse drags build yaw and pitch
 * offsets that are added to the snapshot. In editor mode, a heading button sends the current yaw
 * through ClientPanoramas.edit, and it is enabled only while the reference is displayed. removed()
 * closes the presentation, releasing the textures this screen held.
 */
package net.dornerex.veiled.client.panorama;

import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.network.payload.setup.map.PanoramaProtocol;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class PanoramaPreviewScreen extends Screen {
    private final Screen parent;
    private final MapPanoramaRef reference;
    private final boolean editor;
    private final MapRelease release;
    private float yaw;
    private float pitch;
    private final PanoramaPresentation presentation = new PanoramaPresentation();
    private Button heading;

    public PanoramaPreviewScreen(Screen parent, MapPanoramaRef reference,
            boolean editor) {
        this(parent, reference, editor, null);
    }

    public PanoramaPreviewScreen(Screen parent, MapPanoramaRef reference,
            boolean editor, MapRelease release) {
        super(Component.translatable("panorama.veiled.preview"));
        this.parent = parent;
        this.reference = reference;
        this.editor = editor;
        this.release = release;
    }

    public MapPanoramaRef reference() {
        return reference;
    }

    public MapRelease release() {
        return release;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(8, height - 28, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(
                        "panorama.veiled.rotation"), b -> {
                    // Toggles panorama speed between 0 and 1 and saves the option; speed 0 stops
                    // rotation and makes later swaps happen without a fade.
                    minecraft.options.panoramaSpeed().set(
                            minecraft.options.panoramaSpeed().get() == 0 ? 1D : 0D);
                    minecraft.options.save();
                })
                .bounds(92, height - 28, 120, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("panorama.veiled.retry"),
                        b -> ClientPanoramas.retry())
                .bounds(216, height - 28, 80, 20).build());
        if (editor) {
            heading = addRenderableWidget(Button.builder(Component.translatable(
                            "panorama.veiled.heading"), b -> {
                        // This guards clicks made before the reference's textures are on screen.
                        if (!presentation.displays(reference)) return;
                        ClientPanoramas.edit(PanoramaProtocol.Action.SET_YAW,
                                presentation.snapshot(yaw, pitch).yaw());
                        onClose();
                    })
                    .bounds(8, 8, 230, 20).build());
        }
        // heading is null outside editor mode.
        if (heading != null) heading.active = presentation.displays(reference);
    }

    public void advance(PanoramaFrameClock.Stamp stamp, boolean visible) {
        presentation.advance(stamp, reference, minecraft.options.panoramaSpeed().get(), visible);
        if (heading != null) heading.active = presentation.displays(reference);
    }

    public void reload() {
        presentation.reload();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        PanoramaPresentation.Snapshot snapshot = presentation.snapshot(yaw, pitch);
        PanoramaBackgroundRenderer.extract(g, width, height, snapshot);
        if (snapshot.veilAlpha() > 0) {
            // The veil alpha is shifted into the top byte of a black ARGB fill.
            g.fill(0, 0, width, height, snapshot.veilAlpha() << 24);
        }
        // Darkens a 36-pixel strip along the bottom behind the buttons.
        g.fill(0, height - 36, width, height, 0xA0000000);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Each dragged pixel turns the view 0.2 degrees: dragging 50 pixels right lowers yaw by
        // 10, and pitch is held within ±90.
        yaw -= (float) dx * 0.2F;
        pitch = Math.clamp(pitch + (float) dy * 0.2F, -90F, 90F);
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // The presentation belongs to this screen, so closing it here releases its textures when
        // the screen goes away.
        presentation.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
