/*
 * Scrollable help screen that lists fixed legend entries for the player diagram, then a
 * description of each distinct marker the current game view produces. A Back button returns to the
 * screen it was opened from. Every frame rebuilds the text, wraps it to the panel width and
 * records the total content height, which the scroll handler then uses to bound the offset.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class DiagramLegendScreen extends Screen {
    private final Screen back;
    private int offset;
    /**
     * Height of the wrapped text measured in the last render; it is zero before the first render,
     * so scrolling clamps the offset to 0 until then.
     */
    private int contentHeight;

    DiagramLegendScreen(Screen back) {
        super(Component.translatable("gui.veiled.diagram.help"));
        this.back = back;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"),
                        _ -> onClose())
                .bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        List<Component> lines = new ArrayList<>();
        for (String key : List.of("selected", "hover", "nomination", "action", "additional", "dead", "unavailable")) {
            lines.add(Component.translatable("gui.veiled.diagram.legend." + key));
        }
        PlayerGameView own = ClientGameState.view();
        if (own != null) {
            var diagram = PlayerDiagramModel.from(own);
            // Passes an inactive interaction snapshot and null as the last argument; distinct()
            // keeps each marker (type plus source, by record equality) once even when several
            // players carry it.
            var markers = diagram.players().stream()
                    .flatMap(player -> PlayerDiagramMarkerResolver.resolve(
                            own, player, DiagramInteractionSnapshot.inactive(), null).stream())
                    .distinct()
                    .toList();
            for (DiagramMarker marker : markers) {
                lines.add(DiagramMarkerText.description(marker));
            }
        }
        // Panel is centred, at most 360 wide, with at least a 16 px margin; for example, width 300
        // gives x = max(16, -30) = 16 and w = min(360, 268) = 268.
        int x = Math.max(16, width / 2 - 180);
        int w = Math.min(360, width - 32);
        int y = 20 - offset;
        // Clips the text between y 16 and 40 px above the bottom, so scrolled lines never cover
        // the Back button row.
        graphics.enableScissor(x, 16, x + w, height - 40);
        for (Component text : lines) {
            for (FormattedCharSequence line : font.split(text, w)) {
                graphics.text(font, line, x, y, -1, false);
                y += font.lineHeight + 2;
            }
            y += 8;
        }
        graphics.disableScissor();
        // Adding the offset back makes the height independent of the current scroll; one entry
        // that wraps to 10 lines of height 9 adds 10 * 11 + 8 = 118.
        contentHeight = y + offset - 20;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel notch moves 20 px; the upper bound is the content height minus the visible
        // height (height - 60), so content that fits cannot scroll.
        offset = Math.clamp(offset - (int) (verticalAmount * 20.0),
                0, Math.max(0, contentHeight - (height - 60)));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the legend is open.
        return false;
    }
}
