/*
 * Shows panorama capture progress. It displays ClientPanoramas.status() and a policy text, both
 * wrapped to at most 360 pixels. Its single button reads Cancel while a capture is busy and Back
 * otherwise, and the label is refreshed every tick. Closing the screen cancels any running capture
 * before returning to the parent screen. The screen does not pause the game.
 */
package net.dornerex.veiled.client.panorama;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class PanoramaCaptureScreen extends Screen {
    private final Screen parent;
    private Button back;

    public PanoramaCaptureScreen(Screen parent) {
        super(Component.translatable("panorama.veiled.capture"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        back = addRenderableWidget(Button.builder(Component.translatable(
                        ClientPanoramas.busy() ? "gui.cancel" : "gui.back"), b -> onClose())
                .bounds(width / 2 - 80, height - 36, 160, 20).build());
    }

    @Override
    public void tick() {
        // Busy can change after init, so the label is recomputed on each tick rather than fixed
        // when the button is built.
        back.setMessage(Component.translatable(ClientPanoramas.busy() ? "gui.cancel" : "gui.back"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        int top = height / 2 - 30;
        for (FormattedCharSequence line : font.split(Component.translatable(
                ClientPanoramas.status()), Math.min(360, width - 24))) {
            g.text(font, line, Math.max(12, width / 2 - 180), top, -1, false);
            top += 12;
        }
        top += 12;
        for (FormattedCharSequence line : font.split(Component.translatable(
                "panorama.veiled.policy"), Math.min(360, width - 24))) {
            g.text(font, line, Math.max(12, width / 2 - 180), top, 0xFFCCCCCC, false);
            top += 12;
        }
    }

    @Override
    public void onClose() {
        // Cancelling before switching screens means a capture does not keep running after the user
        // leaves.
        if (ClientPanoramas.busy()) ClientPanoramas.cancel();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
