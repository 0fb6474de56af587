/*
 * Asks whether choosing a map for the match should keep the current overrides or reset them to
 * that map's defaults. Both choice buttons send a SelectMatchMapPayload with the map id and a
 * clear flag, false to keep and true to clear, then go back. Cancel goes back without sending
 * anything. The explanatory message reads the override count from the latest setup snapshot on
 * every frame, so it follows snapshot updates without a widget rebuild.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupLayout;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupScreen;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.network.payload.setup.map.SelectMatchMapPayload;
import net.dornerex.veiled.network.view.setup.room.MatchSetupMapView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MapOverrideChoiceScreen extends SetupScreen {
    private final MatchSetupMapView map;

    public MapOverrideChoiceScreen(Screen back, MatchSetupMapView map) {
        super(back, Component.translatable("screen.veiled.map_selection.overrides.title"));
        this.map = map;
    }

    @Override
    public void refreshFromView() {
        clearWidgets();
        init();
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_selection.overrides.keep"), ignored -> select(false))
                .bounds(SetupLayout.left(width), 88, SetupLayout.contentWidth(width), 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("screen.veiled.map_selection.overrides.defaults", map.displayName()),
                ignored -> select(true)).bounds(SetupLayout.left(width), 116, SetupLayout.contentWidth(width), 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> goBack())
                .bounds(SetupLayout.left(width), SetupLayout.footerY(height), SetupLayout.contentWidth(width), 20).build());
    }

    /**
     * clear is true only for the defaults button. The screen leaves right after sending, without
     * waiting for a reply.
     */
    private void select(boolean clear) {
        ClientSetupOperations.send(new SelectMatchMapPayload(map.id(), clear));
        goBack();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        MatchSetupView match = ClientSetupSnapshotState.match();
        // The message is drawn only once a match snapshot has arrived.
        if (match != null) {
            int y = 40;
            // The message wraps to the content width, starting at y 40, with 2 extra pixels
            // between lines.
            for (FormattedCharSequence line : font.split(Component.translatable(
                    "screen.veiled.map_selection.overrides.message",
                    match.overrideCount()), SetupLayout.contentWidth(width))) {
                graphics.text(font, line, SetupLayout.left(width), y, -1, false);
                y += font.lineHeight + 2;
            }
        }
    }
}
