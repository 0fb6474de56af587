/*
 * Holds client-side view toggles for the map editor: visibility and lock flags for paint, labels
 * and links, a references flag, and the set of hidden label categories. Other code reads them
 * through the accessors. build() lists these toggles, which change only local state and rebuild.
 * It also lists map-wide settings that are sent as MapEditorAction submissions or confirmations.
 * The group toggles are listed only while showGroups is on.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.HashSet;
import java.util.Set;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.minecraft.network.chat.Component;

final class CartographySettingsInspector {
    private final SettingsInspectorContext ui;
    /**
     * Defaults show every layer, lock none, and keep references and the group section off.
     */
    private boolean showPaint = true;
    private boolean showLabels = true;
    private boolean showLinks = true;
    private boolean lockPaint;
    private boolean lockLabels;
    private boolean lockLinks;
    private boolean showReferences;
    private boolean showGroups;
    /**
     * Label category names currently hidden, toggled by the per-category buttons.
     */
    private final Set<String> hiddenLabelCategories = new HashSet<>();

    CartographySettingsInspector(final SettingsInspectorContext ui) {
        this.ui = ui;
    }

    void build() {
        final CartographyDefinition book = ui.definition();
        ui.caption(Component.translatable("screen.veiled.cartography.global_settings").getString());
        ui.action("screen.veiled.cartography.preview_player", ui::previewAtPlayer);
        ui.action("screen.veiled.cartography.preview_choose_position", ui::selectPreviewPosition);
        ui.action(showReferences ? "screen.veiled.cartography.references_on" : "screen.veiled.cartography.references_off", () -> {
            showReferences = !showReferences;
            ui.rebuild();
        });
        ui.action("screen.veiled.cartography.editor_groups", () -> {
            showGroups = !showGroups;
            ui.rebuild();
        });
        if (showGroups) {
            // Paint toggles cancel any stroke in progress, while label and link toggles clear the
            // selection, so a now hidden or locked element is not left selected.
            ui.action("screen.veiled.cartography.paint_" + (showPaint ? "visible" : "hidden"), () -> {
            showPaint = !showPaint; ui.cancelGesture(); ui.rebuild();
        });
            ui.action("screen.veiled.cartography.paint_" + (lockPaint ? "locked" : "editable"), () -> {
            lockPaint = !lockPaint; ui.cancelGesture(); ui.rebuild();
        });
            ui.action("screen.veiled.cartography.labels_" + (showLabels ? "visible" : "hidden"), () -> {
            showLabels = !showLabels; ui.clearSelection(); ui.rebuild();
        });
            ui.action("screen.veiled.cartography.labels_" + (lockLabels ? "locked" : "editable"), () -> {
            lockLabels = !lockLabels; ui.clearSelection(); ui.rebuild();
        });
            ui.action("screen.veiled.cartography.links_" + (showLinks ? "visible" : "hidden"), () -> {
            showLinks = !showLinks; ui.clearSelection(); ui.rebuild();
        });
            ui.action("screen.veiled.cartography.links_" + (lockLinks ? "locked" : "editable"), () -> {
            lockLinks = !lockLinks; ui.clearSelection(); ui.rebuild();
        });
            // Categories come from labels on every page, with blanks dropped, duplicates removed
            // and the list sorted, so the button order is stable between rebuilds.
            book.pages().stream().flatMap(page -> page.drawing().elements().stream())
                    .filter(element -> element instanceof MapElement.Label)
                    .map(element -> ((MapElement.Label) element).style().category())
                    .filter(category -> !category.isBlank()).distinct().sorted()
                    .forEach(category -> ui.actionLiteral(Component.translatable("screen.veiled.cartography.category_" + (hiddenLabelCategories.contains(category) ? "hidden" : "visible"), category).getString(), () -> {
                // add returns false when the category is already hidden, so this one line toggles
                // it either way.
                if (!hiddenLabelCategories.add(category)) hiddenLabelCategories.remove(category); ui.clearSelection(); ui.rebuild();
            }));
        }
        ui.action("screen.veiled.cartography.link_graph", ui::openLinkGraph);
        // Only issues in the cartography category are listed, each focusing its issue when
        // clicked.
        for (final MapEditorIssueView issue : ui.issues()) if (issue.category().equals("cartography")) ui.actionLiteral(Component.translatable("validation.veiled." + issue.code(), issue.arguments().toArray()).getString(), () -> ui.focusIssue(issue));
        // Each settings button flips one value and resends the other unchanged from the current
        // book.
        ui.action(book.automaticPageSelection() ? "screen.veiled.cartography.auto_on" : "screen.veiled.cartography.auto_off", () -> ui.submit(new MapEditorAction.SetMapSettings(!book.automaticPageSelection(), book.fallback())));
        ui.action(book.fallback() == CartographyDefinition.PageFallback.BASE_PAGE ? "screen.veiled.cartography.fallback_base" : "screen.veiled.cartography.fallback_last",
                () -> ui.submit(new MapEditorAction.SetMapSettings(book.automaticPageSelection(),
                        book.fallback() == CartographyDefinition.PageFallback.BASE_PAGE
                                ? CartographyDefinition.PageFallback.LAST_OPENED : CartographyDefinition.PageFallback.BASE_PAGE)));
        // Makes the page currently shown the base page.
        ui.action("screen.veiled.cartography.set_base", () -> ui.submit(new MapEditorAction.SetBasePage(ui.page().id())));
        ui.action("screen.veiled.cartography.disable", () -> ui.confirmAction("screen.veiled.cartography.disable", new MapEditorAction.DisableMap()));
    }

    boolean showPaint() { return showPaint; }
    boolean showLabels() { return showLabels; }
    boolean showLinks() { return showLinks; }
    boolean lockPaint() { return lockPaint; }
    boolean lockLabels() { return lockLabels; }
    boolean lockLinks() { return lockLinks; }
    boolean showReferences() { return showReferences; }
    /**
     * Returns a copy so callers cannot change the inspector's set.
     */
    Set<String> hiddenLabelCategories() { return Set.copyOf(hiddenLabelCategories); }
}
