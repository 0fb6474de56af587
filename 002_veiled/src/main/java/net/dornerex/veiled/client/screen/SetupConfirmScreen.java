/*
 * A yes/cancel dialog that wraps its message to the content width and draws it line by line. Both
 * buttons first return to the screen it was opened from; yes then runs the callback.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class SetupConfirmScreen extends SetupScreen {
    private final Runnable confirmed;
    private final Component message;

    SetupConfirmScreen(Screen back, Component title, Runnable confirmed) {
        // The heading is always the fixed confirm title, and the constructor's title argument is
        // shown as the message body.
        super(back, Component.translatable("screen.veiled.setup.confirm"));
        this.confirmed = confirmed;
        this.message = title;
    }

    @Override
    public void refreshFromView() {
    }

    @Override
    protected void init() {
        int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width);
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), ignored -> {
            // goBack runs first so the callback acts while the previous screen is shown again, as
            // the reset callbacks' refresh calls rely on.
            goBack();
            confirmed.run();
        }).bounds(x, SetupLayout.footerY(height), (w - 6) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> goBack())
                .bounds(x + (w + 6) / 2, SetupLayout.footerY(height), (w - 6) / 2, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Text starts at y 44, and each wrapped line advances by the font's line height plus 3 px.
        int y = 44;
        for (FormattedCharSequence line
                : font.split(message, SetupLayout.contentWidth(width))) {
            graphics.text(font, line, SetupLayout.left(width), y, 0xFFFFFFFF, false);
            y += font.lineHeight + 3;
        }
    }
}
