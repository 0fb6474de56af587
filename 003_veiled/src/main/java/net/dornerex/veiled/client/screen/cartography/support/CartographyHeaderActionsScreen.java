/*
 * A small non-pausing menu with three centered buttons: one runs the fit action, one runs the
 * local drafts action, and one returns to the parent screen.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CartographyHeaderActionsScreen extends Screen {
    private final Screen parent;
    private final Runnable fit;
    private final Runnable localDrafts;

    public CartographyHeaderActionsScreen(Screen parent, Runnable fit, Runnable localDrafts) {
        super(Component.translatable("screen.veiled.cartography.more_actions"));
        this.parent = parent;
        this.fit = fit;
        this.localDrafts = localDrafts;
    }

    @Override
    protected void init() {
        // Three 20 px buttons 24 px apart span 68 px, so starting 34 px above the middle centers
        // the column vertically. Starting 90 px left of the middle centers its 180 px width.
        int x = width / 2 - 90, y = height / 2 - 34;
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map.fit"), button -> fit.run())
                .bounds(x, y, 180, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.cartography.local_drafts"), button -> localDrafts.run())
                .bounds(x, y + 24, 180, 20).build());
        // Only this button switches screens. The fit and drafts buttons just run their callbacks.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> minecraft.gui.setScreen(parent))
                .bounds(x, y + 48, 180, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
