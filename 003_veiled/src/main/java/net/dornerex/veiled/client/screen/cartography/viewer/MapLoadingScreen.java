/*
 * Takes a snapshot of the cartography state in init and builds the buttons from it. A retry button
 * is added only for FAILED, and a back button always. Each tick first checks whether the map is
 * viewable for the client's current dimension and, if it is, replaces this screen with a
 * MapViewerScreen. Otherwise, when the live state differs from the snapshot, the widgets are
 * rebuilt. The message drawn each frame is chosen from the same snapshot.
 */
package net.dornerex.veiled.client.screen.cartography.viewer;

import net.dornerex.veiled.client.cartography.ClientCartographyState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shown while the match map is not yet viewable here; it turns into the viewer once it is. */
public final class MapLoadingScreen extends Screen {
    /**
     * Set only in init, so it always matches the buttons on screen.
     */
    private ClientCartographyState.CartographyState state;

    public MapLoadingScreen() {
        super(Component.translatable("screen.veiled.map.title"));
    }

    @Override
    protected void init() {
        state = ClientCartographyState.state();
        int w = Math.max(1, Math.min(200, width - 24));
        int left = (width - w) / 2;
        // A failed download can be started again from here.
        if (state == ClientCartographyState.CartographyState.FAILED) {
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.setup.retry"),
                    ignored -> ClientCartographyState.retry()).bounds(left, height / 2 + 12, w, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(left, height - 30, w, 20).build());
    }

    @Override
    public void tick() {
        // The check needs a loaded level and its dimension id as a string.
        if (minecraft.level != null && ClientCartographyState.viewable(minecraft.level.dimension().identifier().toString())) {
            // Returning here skips the rebuild check for a screen that has just been replaced.
            minecraft.gui.setScreen(new MapViewerScreen());
            return;
        }
        // rebuildWidgets runs init again, which refreshes the snapshot and adds or drops the retry
        // button.
        if (state != ClientCartographyState.state()) rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable(switch (state) {
            case LOADING -> "screen.veiled.map.loading";
            case FAILED -> "screen.veiled.cartography.load_failed";
            // READY shares the unavailable text with UNAVAILABLE.
            case UNAVAILABLE, READY -> "screen.veiled.map.unavailable";
        }), width / 2, height / 2 - 8, 0xFFD0D0D0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
