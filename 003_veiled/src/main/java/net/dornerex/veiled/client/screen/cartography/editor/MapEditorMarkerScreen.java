/*
 * Shows a paged, searchable list of the map editor's marker choices and lets the player pick the
 * selected target. Every change (typing, paging, picking, or a new server view revision seen in
 * tick) rebuilds the whole screen by clearing widgets and calling init again, so init must rebuild
 * the full state from the query, page and revision fields. The screen closes itself whenever the
 * client editor view is gone, and otherwise returns to the owning editor screen.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.Locale;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapEditorMarkerScreen extends Screen {
    private final MapEditorScreen editor;
    /**
     * Kept across rebuilds so the filter and the search box text survive each clearWidgets and
     * init cycle.
     */
    private String query = "";
    private int page;
    /**
     * View revision that this layout was built from; tick compares against it to decide whether to
     * rebuild.
     */
    private long revision;

    MapEditorMarkerScreen(MapEditorScreen editor) {
        super(Component.translatable("screen.veiled.map_editor.select_marker"));
        this.editor = editor;
    }

    @Override
    protected void init() {
        var view = ClientMapEditorState.view();
        if (view == null) {
            this.onClose();
            return;
        }
        this.revision = view.viewRevision();
        int left = this.width / 2 - 150;
        var search = new EditBox(this.font, left, 32, 300, 20,
                Component.translatable("screen.veiled.map_editor.search_markers"));
        search.setHint(Component.translatable("screen.veiled.map_editor.search_markers"));
        search.setValue(this.query);
        this.addRenderableWidget(search);
        // Typing resets to the first page and rebuilds. The rebuilt box is a new widget, so the
        // old cursor index is read first and restored on whatever EditBox holds focus afterwards.
        search.setResponder(value -> {
            this.query = value;
            this.page = 0;
            int cursor = search.getCursorPosition();
            this.clearWidgets();
            this.init();
            if (this.getFocused() instanceof EditBox focused) {
                focused.setCursorPosition(cursor);
            }
        });

        // Case-insensitive substring match on the rendered label; an empty query keeps every
        // choice.
        var matches = this.editor.choices().stream()
                .filter(choice -> choice.label().getString().toLowerCase(Locale.ROOT)
                        .contains(this.query.toLowerCase(Locale.ROOT)))
                .toList();
        // Rows that fit between the search box and the bottom buttons, at least one. For example,
        // a height of 300 gives (300 - 132) / 24 = 7 rows.
        int rows = Math.max(1, (this.height - 132) / 24);
        // Ceiling division with a minimum of one page. With 15 matches and 7 rows this gives (15 +
        // 6) / 7 = 3 pages.
        int pages = Math.max(1, (matches.size() + rows - 1) / rows);
        // Clamps the page after the match count shrinks, for example when a new query or a
        // revision leaves fewer pages.
        this.page = Math.min(this.page, pages - 1);
        // index % rows gives the slot on the current page. With 7 rows, page 1 shows indices 7 to
        // 13 at y = 62 through 206.
        for (int index = this.page * rows; index < Math.min(matches.size(), (this.page + 1) * rows); index++) {
            var choice = matches.get(index);
            // A "> " prefix marks the currently selected target, and the suffix shows whether the
            // choice has a placed region.
            var label = Component.literal(
                    choice.target().equals(ClientMapEditorState.selectedTarget()) ? "> " : "")
                    .append(choice.label()).append(" · ")
                    .append(Component.translatable(choice.region() == null
                            ? "screen.veiled.map_editor.missing"
                            : "screen.veiled.map_editor.placed"));
            this.addRenderableWidget(Button.builder(label, button -> {
                ClientMapEditorState.select(choice.target());
                this.clearWidgets();
                this.init();
            }).bounds(left, 62 + (index % rows) * 24, 300, 20).build());
        }
        var previous = this.addRenderableWidget(Button.builder(Component.translatable("gui.veiled.previous"),
                button -> { this.page--; this.clearWidgets(); this.init(); })
                .bounds(left, this.height - 58, 145, 20).build());
        previous.active = this.page > 0;
        var next = this.addRenderableWidget(Button.builder(Component.translatable("gui.veiled.next"),
                button -> { this.page++; this.clearWidgets(); this.init(); })
                .bounds(left + 155, this.height - 58, 145, 20).build());
        next.active = this.page + 1 < pages;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> this.onClose())
                .bounds(left, this.height - 32, 300, 20).build());
        // Focus goes back to the search box after each rebuild so typing continues, and so that
        // the cursor restore in the responder and in tick finds an EditBox.
        this.setFocused(search);
    }

    @Override
    public void tick() {
        var view = ClientMapEditorState.view();
        if (view == null) {
            this.minecraft.gui.setScreen(null);
            return;
        }
        if (view.viewRevision() == this.revision) {
            return;
        }

        // If focus has moved off the search box, the cursor is restored to the end of the query
        // instead.
        int cursor = this.getFocused() instanceof EditBox box ? box.getCursorPosition() : this.query.length();
        this.clearWidgets();
        this.init();
        if (this.getFocused() instanceof EditBox box) {
            box.setCursorPosition(cursor);
        }
    }

    @Override
    public void onClose() {
        // Returns to the editor only while an editor view still exists; otherwise it closes to no
        // screen.
        this.minecraft.gui.setScreen(ClientMapEditorState.view() == null ? null : this.editor);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 12, -1);
    }
}
