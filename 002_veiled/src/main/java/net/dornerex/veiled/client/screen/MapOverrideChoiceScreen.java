/*
 * Lets the player decide how a chosen map is applied to the match setup: keep the current
 * overrides, or restore that map's defaults. Either choice sends a SelectMatchMapPayload with the
 * map id and a flag, then returns to the previous screen. Cancel returns without sending anything.
 * The explanatory message is drawn each frame from the current ClientMatchSetupState view, so the
 * override count it shows follows the latest setup state.
 */
package net.dornerex.veiled.client.screen;

import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.ClientMatchSetupState;
import net.dornerex.veiled.network.payload.SelectMatchMapPayload;
import net.dornerex.veiled.network.view.MatchSetupMapView;
import net.dornerex.veiled.network.view.MatchSetupView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MapOverrideChoiceScreen extends SetupScreen {
    private final MatchSetupMapView map;

    public MapOverrideChoiceScreen(final Screen back, final MatchSetupMapView map) {
        super(back, Component.translatable("screen.veiled.map_selection.overrides.title"));
        this.map = map;
    }

    @Override
    public void refreshFromView() {
        // Clearing first keeps init from stacking a second set of buttons on top of the old ones
        // when the view refreshes.
        clearWidgets();
        init();
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_selection.overrides.keep"),
                ignored -> select(false)).bounds(SetupLayout.left(width), 88, SetupLayout.contentWidth(width), 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_selection.overrides.defaults", map.displayName()),
                ignored -> select(true)).bounds(SetupLayout.left(width), 116, SetupLayout.contentWidth(width), 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> goBack())
                .bounds(SetupLayout.left(width), SetupLayout.footerY(height), SetupLayout.contentWidth(width), 20).build());
    }

    /**
     * The flag is true from the defaults button and false from the keep button.
     */
    private void select(final boolean restoreMapDefaults) {
        ClientPlayNetworking.send(new SelectMatchMapPayload(map.id(), restoreMapDefaults));
        goBack();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        final MatchSetupView setup = ClientMatchSetupState.view();
        // Until a setup view exists, only the base screen and the buttons are drawn.
        if (setup != null) {
            int y = 40;
            // The message is wrapped to the content width and drawn from y 40, which keeps it
            // above the first button at y 88. Each following line sits the font's line height plus
            // 2 pixels lower.
            for (final FormattedCharSequence line : font.split(Component.translatable("screen.veiled.map_selection.overrides.message", setup.overrideCount()),
                    SetupLayout.contentWidth(width))) {
                graphics.text(font, line, SetupLayout.left(width), y, 0xFFFFFFFF, false);
                Objects.requireNonNull(font);
                y += font.lineHeight + 2;
            }
        }
    }
}
