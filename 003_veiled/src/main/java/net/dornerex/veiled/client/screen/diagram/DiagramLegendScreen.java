/*
 * Shows a scrollable help panel listing fixed legend entries, then descriptions of the distinct
 * markers currently resolved for the players in the client's diagram model, with a back button to
 * the previous screen. Each frame rebuilds and draws the lines, then records the content height
 * that mouse scrolling clamps against, so before the first frame is drawn the scroll limit is
 * zero.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class DiagramLegendScreen extends Screen {
    private final Screen back;
    private int offset;
    private int contentHeight;

    DiagramLegendScreen(Screen back) {
        super(Component.translatable("gui.veiled.diagram.help"));
        this.back = back;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"),
                        button -> onClose())
                .bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        List<Component> lines = new ArrayList<>();
        for (String key : List.of("selected", "hover", "nomination", "action", "additional", "dead", "unavailable")) {
            lines.add(Component.translatable("gui.veiled.diagram.legend." + key));
        }
        PlayerGameView view = ClientGameState.view();
        if (view != null) {
            // distinct() drops equal marker records, so a marker resolved for several players is
            // listed once.
            List<DiagramMarker> currentMarkers = PlayerDiagramModel.from(view).players().stream()
                    .flatMap(player -> PlayerDiagramMarkerResolver.resolve(view, player,
                            DiagramInteractionSnapshot.inactive(), null).stream())
                    .distinct().toList();
            for (DiagramMarker marker : currentMarkers) {
                lines.add(DiagramMarkerText.description(marker));
            }
        }
        // Centred panel up to 360 wide with a 16-pixel margin; e.g. a 300-wide screen gives left
        // 16 and width 268.
        int left = Math.max(16, this.width / 2 - 180);
        int panelWidth = Math.min(360, this.width - 32);
        int y = 20 - this.offset;
        graphics.enableScissor(left, 16, left + panelWidth, this.height - 40);
        for (Component line : lines) {
            for (FormattedCharSequence wrapped : this.font.split(line, panelWidth)) {
                graphics.text(this.font, wrapped, left, y, 0xFFFFFFFF, false);
                y += this.font.lineHeight + 2;
            }
            y += 8;
        }
        graphics.disableScissor();
        // Adding the offset back makes the recorded height independent of the current scroll
        // position.
        this.contentHeight = y + this.offset - 20;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel step moves 20 pixels; the limit is content height minus the visible height
        // (screen height less 60), floored at zero so short content never scrolls.
        this.offset = Math.clamp(this.offset - (int) (scrollY * 20), 0,
                Math.max(0, this.contentHeight - (this.height - 60)));
        return true;
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.back);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
