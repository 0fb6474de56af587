/*
 * Shows a searchable, paged list of the editor's marker choices and stores the clicked one as the
 * selected target in ClientMapEditorState. Any change of query, page, selection or synced view
 * rebuilds the screen by clearing the widgets and running init again. tick starts that rebuild
 * when the view revision moves. Once the view is gone, both tick and onClose leave for no screen;
 * otherwise onClose returns to the editor.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.ClientMapEditorState;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapEditorMarkerScreen extends Screen {
    private final MapEditorScreen editor;
    /**
     * query and page live in fields so they survive each rebuild; revision is the view revision
     * seen by the last init.
     */
    private String query = "";
    private int page;
    private long revision;

    MapEditorMarkerScreen(MapEditorScreen editor) {
        super(Component.translatable("screen.veiled.map_editor.select_marker"));
        this.editor = editor;
    }

    @Override
    protected void init() {
        MapEditorView state = ClientMapEditorState.view();
        if (state == null) {
            // With no view, onClose clears the screen instead of returning to the editor.
            onClose();
            return;
        }
        revision = state.viewRevision();
        int x = width / 2 - 150;

        EditBox search =
                new EditBox(
                        font,
                        x,
                        32,
                        300,
                        20,
                        Component.translatable("screen.veiled.map_editor.search_markers"));
        search.setHint(Component.translatable("screen.veiled.map_editor.search_markers"));
        // The query is restored before the responder is attached, so refilling the box does not
        // start another rebuild.
        search.setValue(query);
        addRenderableWidget(search);
        search.setResponder(
                value -> {
                    query = value;
                    page = 0;
                    // The rebuild replaces the search box, so the cursor is saved first and
                    // restored on the new box that init focuses.
                    int cursor = search.getCursorPosition();
                    clearWidgets();
                    init();
                    if (getFocused() instanceof EditBox box) {
                        box.setCursorPosition(cursor);
                    }
                });

        // Matches case-insensitive substrings of the label text; an empty query keeps every
        // choice.
        List<MapEditorScreen.Choice> matches =
                editor.choices().stream()
                        .filter(
                                option ->
                                        option.label()
                                                .getString()
                                                .toLowerCase(Locale.ROOT)
                                                .contains(query.toLowerCase(Locale.ROOT)))
                        .toList();
        // Rows are 24 pixels apart between the header and the footer buttons: a 300-high screen
        // gives (300 - 132) / 24 = 7 rows, and never fewer than 1.
        int perPage = Math.max(1, (height - 132) / 24);
        // Rounds up and keeps at least one page when nothing matches; the page is then clamped so
        // a shorter result list never leaves it past the end.
        int pages = Math.max(1, (matches.size() + perPage - 1) / perPage);
        page = Math.min(page, pages - 1);
        for (int index = page * perPage;
                index < Math.min(matches.size(), (page + 1) * perPage);
                index++) {
            MapEditorScreen.Choice choice = matches.get(index);
            // Marks the current selection with > and says whether the choice has a region placed.
            Component label =
                    Component.literal(
                                    choice.target().equals(ClientMapEditorState.selectedTarget())
                                            ? "> "
                                            : "")
                            .append(choice.label())
                            .append(" · ")
                            .append(
                                    Component.translatable(
                                            choice.region() == null
                                                    ? "screen.veiled.map_editor.missing"
                                                    : "screen.veiled.map_editor.placed"));
            // The row comes from the index within the page: with 7 rows, match 9 is row 2 at y 62
            // + 2 * 24 = 110. Clicking selects the choice and rebuilds this screen so the > marker
            // moves.
            addRenderableWidget(
                            Button.builder(
                                            label,
                                            button -> {
                                                ClientMapEditorState.select(choice.target());
                                                clearWidgets();
                                                init();
                                            })
                                    .bounds(x, 62 + index % perPage * 24, 300, 20)
                                    .build())
                    ;
        }

        Button previous =
                addRenderableWidget(
                        Button.builder(
                                        Component.translatable("gui.veiled.previous"),
                                        button -> {
                                            page--;
                                            clearWidgets();
                                            init();
                                        })
                                .bounds(x, height - 58, 145, 20)
                                .build());
        // Previous and next are enabled only when a page exists in that direction.
        previous.active = page > 0;
        Button next =
                addRenderableWidget(
                        Button.builder(
                                        Component.translatable("gui.veiled.next"),
                                        button -> {
                                            page++;
                                            clearWidgets();
                                            init();
                                        })
                                .bounds(x + 155, height - 58, 145, 20)
                                .build());
        next.active = page + 1 < pages;
        addRenderableWidget(
                Button.builder(Component.translatable("gui.veiled.back"), button -> onClose())
                        .bounds(x, height - 32, 300, 20)
                        .build());
        // Focusing the search box keeps typing working after every rebuild.
        setFocused(search);
    }

    @Override
    public void tick() {
        MapEditorView state = ClientMapEditorState.view();
        if (state == null) {
            minecraft.gui.setScreen(null);
        } else if (state.viewRevision() != revision) {
            // Keeps the cursor across a revision rebuild, using the end of the query when another
            // widget had focus.
            int cursor = getFocused() instanceof EditBox box ? box.getCursorPosition() : query.length();
            clearWidgets();
            init();
            if (getFocused() instanceof EditBox box) {
                box.setCursorPosition(cursor);
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(ClientMapEditorState.view() == null ? null : editor);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the list is open.
        return false;
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        graphics.centeredText(font, title, width / 2, 12, 0xffffffff);
    }
}
