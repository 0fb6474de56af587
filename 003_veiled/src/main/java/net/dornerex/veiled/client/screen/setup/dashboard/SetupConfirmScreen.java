/*
 * Shows a wrapped confirmation message above a Yes button and a Cancel button that share the
 * content width. The screen title is always the fixed confirm key, while the caller's title
 * becomes the body text. Yes calls goBack and then runs the stored action; Cancel only calls
 * goBack.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Asks for confirmation; on yes, returns to the previous screen and runs the confirmed action.
public final class SetupConfirmScreen extends SetupScreen {
    private final Runnable confirmed;
    private final Component message;

    /**
     * The title parameter becomes the message body, not the screen title.
     */
    public SetupConfirmScreen(Screen back, Component title, Runnable confirmed) {
        super(back, Component.translatable("screen.veiled.setup.confirm"));
        this.confirmed = confirmed;
        this.message = title;
    }

    /**
     * Nothing refreshes, since the message is fixed at construction.
     */
    @Override
    public void refreshFromView() {}

    @Override
    protected void init() {
        int left = SetupLayout.left(width);
        int contentWidth = SetupLayout.contentWidth(width);
        // Example: contentWidth 200 gives two 97-pixel buttons, the second at left + 103, leaving
        // a 6-pixel gap.
        int buttonWidth = (contentWidth - 6) / 2;
        addRenderableWidget(Button.builder(
                Component.translatable("gui.yes"), button -> {
                    // goBack is called before the action, so the action runs after this screen has
                    // asked to return.
                    goBack();
                    confirmed.run();
                }).bounds(left, SetupLayout.footerY(height), buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                button -> goBack()).bounds(left + (contentWidth + 6) / 2,
                SetupLayout.footerY(height), buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The message starts at y 44, wrapped to the content width, and each line advances
        // lineHeight plus 3 pixels.
        int y = 44;
        for (FormattedCharSequence line : font.split(message, SetupLayout.contentWidth(width))) {
            graphics.text(font, line, SetupLayout.left(width), y, 0xffffffff, false);
            y += font.lineHeight + 3;
        }
    }
}
