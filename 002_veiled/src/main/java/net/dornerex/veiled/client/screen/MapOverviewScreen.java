/*
 * Full-screen overview of the map editor's markers, reading the choice list of the MapEditorScreen
 * it was opened from. Each frame and each click recomputes the projection from the current
 * ClientMapEditorState view, so drawing and hit testing use the same fit. Clicking a marker
 * selects it in the shared editor state. The teleport button sends a Goto action for the selected
 * target and clears the screen. The overview closes itself once the editor view is gone, and it
 * lists any markers that have no region yet.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.client.ClientMapEditorState;
import net.dornerex.veiled.client.MapEditorTools;
import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.MapEditorAction;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class MapOverviewScreen extends Screen {
    private final MapEditorScreen editor;
    private Button go;

    MapOverviewScreen(final MapEditorScreen editor) {
        super(Component.translatable("screen.veiled.map_editor.overview"));
        this.editor = editor;
    }

    private UiRect bounds() {
        // The panel keeps 12 pixel side margins, starts below the title, and leaves 66 pixels at
        // the bottom for the warning line and the buttons.
        return new UiRect(12, 32, width - 12, height - 66);
    }

    @Override
    protected void init() {
        // The two buttons share a width of at most 300, split by a 6 pixel gap.
        final int w = Math.min(300, width - 24);
        final int x = (width - w) / 2;
        go = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.map_editor.teleport"), ignored -> {
            MapEditorTools.send(new MapEditorAction.Goto(ClientMapEditorState.selectedTarget()));
            minecraft.gui.setScreen(null);
        }).bounds(x, height - 30, (w - 6) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(x + (w + 6) / 2, height - 30, (w - 6) / 2, 20).build());
    }

    @Override
    public void tick() {
        // With no editor view left, the screen closes instead of drawing a stale overview.
        if (ClientMapEditorState.view() == null) {
            minecraft.gui.setScreen(null);
            return;
        }
        // Teleport is enabled only when the selected target belongs to a choice that has a placed
        // region.
        go.active = editor.choices().stream().anyMatch(choice -> choice.target().equals(ClientMapEditorState.selectedTarget()) && choice.region() != null);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final MapEditorView view = ClientMapEditorState.view();
        // Only the left button selects a marker. Other buttons and misses fall through to the
        // widgets.
        if (view != null && event.button() == 0) {
            final List<MapEditorScreen.Choice> choices = editor.choices();
            final MapOverviewProjection projection = MapOverviewProjection.fit(view.playArea(), choices, bounds());
            final EditorTarget target = MapOverviewRenderer.targetAt(choices, projection, event.x(), event.y());
            if (target != null) {
                ClientMapEditorState.select(target);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        final MapEditorView view = ClientMapEditorState.view();
        if (view == null) {
            return;
        }
        final List<MapEditorScreen.Choice> choices = editor.choices();
        final MapOverviewProjection projection = MapOverviewProjection.fit(view.playArea(), choices, bounds());
        MapOverviewRenderer.render(graphics, view, choices, projection, mouseX, mouseY);
        // Choices without a region cannot be projected, so their labels are listed as a warning
        // instead.
        final List<String> missing = choices.stream().filter(choice -> choice.region() == null)
                .map(choice -> choice.label().getString()).toList();
        if (missing.isEmpty()) {
            return;
        }
        final MutableComponent warning = Component.translatable("screen.veiled.map_editor.missing_markers", String.join(", ", missing));
        // The warning is cut to the screen width. Hovering its row shows the full text as a
        // tooltip.
        graphics.text(font, font.substrByWidth(warning, width - 24).getString(), 12, height - 58, 0xFFFFAA88, false);
        if (mouseY >= height - 60 && mouseY < height - 34) {
            graphics.setTooltipForNextFrame(font, warning, mouseX, mouseY);
        }
    }

    @Override
    public void onClose() {
        // Goes back to the editor while editing is still active, and otherwise clears the screen.
        minecraft.gui.setScreen(ClientMapEditorState.view() == null ? null : editor);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the overview is open.
        return false;
    }
}
