/*
 * Shows a full-screen overview of the map editor's play area, drawing the parent editor's choices
 * onto a projection fitted to one panel. Right-click selects the target under the cursor, and two
 * buttons teleport to the selection or go back. State is read from ClientMapEditorState on every
 * tick, click and frame, and the screen closes itself once that view becomes null. Choices without
 * a region are listed in a warning line and cannot be teleported to.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class MapOverviewScreen extends Screen {
    private final MapEditorScreen editor;
    private Button go;

    MapOverviewScreen(MapEditorScreen editor) {
        super(Component.translatable("screen.veiled.map_editor.overview"));
        this.editor = editor;
    }

    /**
     * Rendering and right-click hit-testing both fit their projection to this rectangle, so clicks
     * land on what was drawn.
     */
    private UiRect bounds() {
        return new UiRect(12, 32, width - 12, height - 66);
    }

    @Override
    protected void init() {
        // Both buttons share a centred row at most 300 wide, each half of it less a 6-pixel gap;
        // at width 400, w is 300 and x is 50, giving buttons 147 wide at 50 and 203.
        int w = Math.min(300, width - 24), x = (width - w) / 2;
        go = addRenderableWidget(Button.builder(
                        Component.translatable("screen.veiled.map_editor.teleport"),
                        _ -> {
                            // Teleports to whatever is selected at click time, then closes every
                            // screen instead of returning to the editor.
                            MapEditorTools.send(new MapEditorAction.Goto(ClientMapEditorState.selectedTarget()));
                            minecraft.gui.setScreen(null);
                        })
                .bounds(x, height - 30, (w - 6) / 2, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.veiled.back"),
                        _ -> onClose())
                .bounds(x + (w + 6) / 2, height - 30, (w - 6) / 2, 20)
                .build());
    }

    @Override
    public void tick() {
        // Re-evaluated every tick because the selection can change while the screen is open;
        // teleport is enabled only when the selected target matches a choice that has a region.
        if (ClientMapEditorState.view() == null) minecraft.gui.setScreen(null);
        else go.active = editor.choices()
                .stream()
                .anyMatch(c -> c.target().equals(ClientMapEditorState.selectedTarget())
                        && c.region() != null);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        MapEditorView view = ClientMapEditorState.view();
        // Right-click selects the target under the cursor.
        if (view != null && event.button() == 1) {
            List<MapEditorScreen.Choice> choices = editor.choices();
            // The projection is rebuilt from the current view and choices, the same inputs the
            // last frame was drawn with.
            EditorTarget target = MapOverviewRenderer.targetAt(choices, MapOverviewProjection.fit(view.playArea(),
                    choices, bounds()), event.x(), event.y());
            if (target != null) {
                ClientMapEditorState.select(target);
                return true;
            }
        }
        // Left clicks and right clicks that miss every target fall through to the normal widget
        // handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) return;
        List<MapEditorScreen.Choice> choices = editor.choices();
        MapOverviewRenderer.render(graphics, view, choices, MapOverviewProjection.fit(view.playArea(), choices,
                bounds()), mouseX, mouseY);
        List<String> missing = choices
                .stream()
                .filter(c -> c.region() == null)
                .map(c -> c.label().getString())
                .toList();
        if (missing.isEmpty()) return;
        var text = Component.translatable("screen.veiled.map_editor.missing_markers", String.join(", ", missing));
        // The warning is cut to the screen width minus margins; hovering its band shows the full
        // list as a tooltip.
        graphics.text(font, font.substrByWidth(text, width - 24)
                        .getString(),
                12,
                height - 58,
                0xFFFFAA88,
                false);
        if (mouseY >= height - 60 && mouseY < height - 34) graphics.setTooltipForNextFrame(font, text, mouseX, mouseY);
    }

    @Override
    public void onClose() {
        // Goes back to the editor only while its view still exists.
        minecraft.gui.setScreen(ClientMapEditorState.view() == null ? null : editor);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
