package net.dornerex.veiled.client.screen.cartography.viewer;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Full-screen map viewer: hosts one CartographyPanel and returns to its back screen on close. */
public final class MapViewerScreen extends Screen {
    private final Screen back;
    private final CartographyPanel panel;

    /** The live map of the current match or preview. */
    public MapViewerScreen() {
        super(Component.translatable("screen.veiled.map.title"));
        this.back = null;
        this.panel = new CartographyPanel(this);
    }

    /** A fixed book, opened at a page with a player marker at the given position. */
    public MapViewerScreen(CartographyDefinition book, String initialPage, CartographyViewSource.WorldPosition position, Screen back) {
        super(Component.translatable("screen.veiled.map.title"));
        this.back = back;
        this.panel = new CartographyPanel(book, initialPage, position, this, back);
    }

    private MapViewerScreen(CartographyPanel panel, Screen back) {
        super(Component.translatable("screen.veiled.map.title"));
        this.back = back;
        this.panel = panel;
    }

    /** A published catalogue preview; the document and digest are checked before it opens. */
    public static MapViewerScreen catalogue(CartographyDefinition document, String previewDigest, Screen back) {
        return new MapViewerScreen(CartographyPanel.catalogue(document, previewDigest, back), back);
    }

    @Override
    protected void init() {
        panel.init(width, height);
        addWidget(panel);
    }

    @Override
    public void tick() {
        panel.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        panel.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }
}
