/*
 * Lays out a scrollable, searchable list of page buttons inside a rectangle, with optional
 * thumbnail previews, an optional reorder grip and an optional add-page button. Each call to build
 * clears and refills the visible rows, then adds new widgets through the given consumer. extract,
 * beginDrag and endDrag all work on the rows from the last build. Search text, scroll offset and
 * the thumbnail toggle are kept in fields, so they survive the rebuilds that the filter, toggle
 * and choose callbacks trigger.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.render.MapRenderOptions;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class CartographyPageList {
    /**
     * index is the page's position in the full book, not its row in the filtered list, so a drop
     * reorders against the whole book.
     */
    private record Row(MapPage page, UiRect bounds, int index,
                       MapPage thumbnail, MapCanvasTransform thumbnailTransform) {
    }

    /**
     * Positive input scrolls toward the top and stops at 0, for example offset 3 with input -2
     * gives 5; build applies the upper bound.
     */
    public void scroll(double vertical) {
        offset = Math.max(0, offset - (int) vertical);
    }

    String search = "";
    int offset;
    boolean thumbnails;
    private boolean previewRows;
    /**
     * When null, rows have no grip and dragging is disabled.
     */
    BiConsumer<String, Integer> reorder;
    /**
     * Id of the page whose grip was pressed, or null when no drag is in progress.
     */
    private String dragged;
    private final List<Row> visible = new ArrayList<>();

    public void build(UiRect bounds, Font font, CartographyDefinition book, String selected,
                      Set<String> invalidPages, Consumer<AbstractWidget> add,
                      Consumer<String> choose, Runnable rebuild, Runnable create) {
        visible.clear();
        // A short panel becomes compact (under 64 px, or 88 px when an add button must fit): it
        // drops the search box and toggle, and shows all pages regardless of the search text.
        boolean compact = bounds.height() < (create == null ? 64 : 88);
        // Thumbnails need the toggle on and enough height (86 px, or 110 px with an add button);
        // otherwise rows stay text-only.
        previewRows = thumbnails && bounds.height() >= (create == null ? 86 : 110);
        if (!compact) {
            EditBox filter = new EditBox(font, bounds.left() + 4, bounds.top() + 16,
                    bounds.width() - 32, 18, Component.translatable("screen.veiled.cartography.search_pages"));
            filter.setValue(search);
            filter.setHint(Component.translatable("screen.veiled.cartography.search_pages"));
            filter.setResponder(value -> {
                search = value;
                offset = 0;
                rebuild.run();
            });
            add.accept(filter);
            Button toggle = Button.builder(Component.literal("[]"), ignored -> {
                        thumbnails = !thumbnails;
                        rebuild.run();
                    })
                    .bounds(bounds.right() - 24, bounds.top() + 16, 20, 18)
                    .build();
            toggle.setTooltip(Tooltip.create(Component.translatable("screen.veiled.cartography.thumbnails")));
            add.accept(toggle);
        }
        // The search is a case-insensitive substring match using Locale.ROOT; an empty search
        // keeps every page.
        List<MapPage> pages = book.pages().stream()
                .filter(page -> compact || page.displayName().toLowerCase(Locale.ROOT)
                        .contains(search.toLowerCase(Locale.ROOT)))
                .toList();
        int rowHeight = previewRows ? 44 : 22;
        int headerHeight = compact ? 16 : 38;
        // Row count comes from the height left after the header and the add-button margin; for a
        // 200 px panel with an add button that is (200 - 38 - 28) / 22 = 6 rows.
        int rows = Math.max(0, (bounds.height() - headerHeight - (create == null ? 4 : 28))
                / rowHeight);
        // Keeps the last page at the bottom of the list; with 10 matching pages and 6 rows the
        // offset is limited to 0 through 4.
        offset = Math.clamp(offset, 0, Math.max(0, pages.size() - rows));
        for (int i = 0; i < rows && i + offset < pages.size(); i++) {
            MapPage page = pages.get(i + offset);
            int top = bounds.top() + headerHeight + i * rowHeight;
            UiRect row = new UiRect(bounds.left() + 4, top, bounds.right() - 4,
                    top + rowHeight - 2);
            int previewWidth = previewRows ? 42 : 0;
            int gripWidth = reorder == null ? 0 : 14;
            MapPage thumbnail = null;
            MapCanvasTransform thumbnailTransform = null;
            if (previewRows) {
                UiRect preview = new UiRect(row.left(), row.top() + 2, row.left() + 38, row.bottom() - 2);
                // A stripped copy for the thumbnail keeps the page's size, projection and pixels,
                // but passes empty lists for its other contents.
                thumbnail = new MapPage(page.id(), page.displayName(), page.width(), page.height(),
                        page.projection(), new MapDrawing(page.drawing().pixels(), List.of()),
                        List.of(), List.of());
                thumbnailTransform = MapCanvasTransform.fit(page.width(), page.height(),
                        preview.left(), preview.top(), preview.width(), preview.height());
            }
            visible.add(new Row(page, row, book.pages().indexOf(page), thumbnail, thumbnailTransform));
            int outgoing = page.hotspots().size();
            // Builds the label: "> " marks the selected page, " *" the base page, "  >N" its
            // outgoing hotspot count, and " !" a page with issues.
            String name = (page.id().equals(selected) ? "> " : "") + page.displayName()
                    + (page.id().equals(book.basePageId()) ? " *" : "")
                    + "  >" + outgoing + (invalidPages.contains(page.id()) ? " !" : "");
            // Text is trimmed to the width left after the preview and grip, never below 1 px.
            Button button = Button.builder(Component.literal(font.plainSubstrByWidth(name,
                            Math.max(1, bounds.width() - 18 - previewWidth - gripWidth))),
                    ignored -> choose.accept(page.id())).bounds(row.left() + previewWidth, row.top(),
                            row.width() - previewWidth - gripWidth, row.height()).build();
            // The selected page's button is disabled, so choosing it again does nothing.
            button.active = !page.id().equals(selected);
            button.setTooltip(Tooltip.create(Component.translatable(
                    "screen.veiled.cartography.page_metadata", page.displayName(), outgoing,
                    page.id().equals(book.basePageId())
                            ? Component.translatable("screen.veiled.cartography.page_base_badge").getString() : "",
                    invalidPages.contains(page.id())
                            ? Component.translatable("screen.veiled.cartography.page_issue_badge").getString() : "")));
            add.accept(button);
        }
        if (create != null) add.accept(Button.builder(
                Component.translatable("screen.veiled.cartography.add_page"), ignored -> create.run())
                .bounds(bounds.left() + 4, bounds.bottom() - 24, bounds.width() - 8, 20).build());
    }

    /**
     * A drag starts only inside the rightmost 14 px of a visible row, where the grip is drawn.
     */
    boolean beginDrag(double x, double y) {
        if (reorder == null) return false;
        for (Row row : visible) if (row.bounds().contains(x, y)
                && x >= row.bounds().right() - 14) {
            dragged = row.page().id();
            return true;
        }
        return false;
    }

    /**
     * Always ends the drag and returns true; dropping outside every row calls reorder with
     * nothing.
     */
    boolean endDrag(double x, double y) {
        if (dragged == null) return false;
        String id = dragged;
        dragged = null;
        for (Row row : visible) if (row.bounds().contains(x, y)) {
            reorder.accept(id, row.index());
            break;
        }
        return true;
    }

    /**
     * Draws only the extras for the last build's rows, namely thumbnails and grip marks; the
     * buttons and boxes were handed to the add consumer in build.
     */
    public void extract(GuiGraphicsExtractor graphics, Font font) {
        for (Row row : visible) {
            UiRect bounds = row.bounds();
            if (previewRows) {
                UiRect preview = new UiRect(bounds.left(), bounds.top() + 2,
                        bounds.left() + 38, bounds.bottom() - 2);
                graphics.fill(preview.left(), preview.top(), preview.right(), preview.bottom(), 0xFFFCFCF2);
                MapCanvasRenderer.render(graphics, row.thumbnail(), row.thumbnailTransform(),
                        new MapRenderOptions(
                                false, null, null, List.of(), null), preview);
            }
            // The grip of the page being dragged is drawn in a different colour.
            if (reorder != null) graphics.text(font, "::", bounds.right() - 12,
                    bounds.top() + 6, row.page().id().equals(dragged) ? 0xFFE46820 : 0xFFDCCDA7, false);
        }
    }
}
