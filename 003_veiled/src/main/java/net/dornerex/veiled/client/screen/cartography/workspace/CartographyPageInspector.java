/*
 * Builds the inspector controls for the current map page through a PageInspectorContext: either a
 * form for adding a new page, or forms to rename it, change its size, change its page area, and
 * run page-level operations. Each form is bound through ui.fields() with a key of page id and form
 * kind, a baseline value and the current cartography revision, and each field holds a length limit
 * and a validator. The same object keeps the page-bounds editing state between rebuilds, passing
 * canvas drags to a CartographyPageBoundsController. Only an EDIT build sets windowForm, so bounds
 * dragging and draft updates do nothing until one has run.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.UUID;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.minecraft.network.chat.Component;

final class CartographyPageInspector {
    private final PageInspectorContext ui;

    /**
     * CREATE shows only the new-page form; EDIT shows the rename, dimensions, page window and page
     * operation controls.
     */
    enum PageMode {
        EDIT,
        CREATE
    }

    /**
     * Baseline handed to bind for the dimensions form, holding the page size it was built from.
     */
    private record DimensionsBaseline(int width, int height) {
    }

    /**
     * Baseline for the page-window form; besides the size it holds the projection.
     */
    private record PageWindowBaseline(int width, int height, MapProjection projection) {
    }

    private final CartographyPageBoundsController bounds = new CartographyPageBoundsController();
    /**
     * Toggled by the begin/finish action and read by beginBounds, which refuses drags while this
     * is false.
     */
    private boolean editingBounds;
    private boolean discardOutside;
    /**
     * Id for the page being created, kept across rebuilds so the form keeps the same id until an
     * add succeeds.
     */
    private String creatingPageId;
    /**
     * Set by each EDIT build and left in place afterwards, so canvas drags write into the most
     * recently built window form.
     */
    private CartographyInspectorFields.Binding windowForm;

    CartographyPageInspector(PageInspectorContext ui) {
        this.ui = ui;
    }

    /**
     * Returns without adding any controls when there is no current page; in CREATE mode that page
     * only supplies the default width and height.
     */
    void build(PageMode mode) {
        MapPage page = ui.page();
        if (page == null) {
            return;
        }
        if (mode == PageMode.CREATE) {
            buildCreate(page);
            return;
        }
        buildRename(page);
        CartographyInspectorFields.Binding dimensions = ui.fields().bind(
                new CartographyEditorForms.FormKey(page.id(), "PAGE_DIMENSIONS", null),
                new DimensionsBaseline(page.width(), page.height()), ui.cartographyRevision());
        dimensions.field("screen.veiled.cartography.page_width",
                Integer.toString(page.width()), 8, CartographyPageInspector::positiveDimension);
        dimensions.field("screen.veiled.cartography.page_height",
                Integer.toString(page.height()), 8, CartographyPageInspector::positiveDimension);
        // Both sizes are read when the button is pressed, not when the form is built; the empty
        // callback means nothing extra happens after a successful apply.
        ui.action("screen.veiled.cartography.dimensions", () -> ui.checked(() -> dimensions.apply(
                new MapEditorAction.SetPageDimensions(page.id(),
                        dimensions.number("screen.veiled.cartography.page_width"),
                        dimensions.number("screen.veiled.cartography.page_height")), () -> {
                })));
        buildPageWindow(page);
        buildPageOperations(page);
    }

    private void buildCreate(MapPage page) {
        // Generated lazily and reused, so rebuilding the create form does not change the id that
        // AddPage will use.
        if (creatingPageId == null) {
            creatingPageId = UUID.randomUUID().toString();
        }
        // The key has no page id and the baseline is a constant string, so the create form is not
        // tied to whichever page is selected.
        CartographyInspectorFields.Binding form = ui.fields().bind(
                new CartographyEditorForms.FormKey(null, "PAGE_CREATE", null), "PAGE_CREATE",
                ui.cartographyRevision());
        form.field("screen.veiled.cartography.page_name", "", 80, text -> !text.isBlank());
        form.field("screen.veiled.cartography.page_width",
                Integer.toString(page.width()), 8, CartographyPageInspector::positiveDimension);
        form.field("screen.veiled.cartography.page_height",
                Integer.toString(page.height()), 8, CartographyPageInspector::positiveDimension);
        form.field("screen.veiled.cartography.origin_x",
                ui.playerX(), 32, CartographyPageInspector::finite);
        form.field("screen.veiled.cartography.origin_z",
                ui.playerZ(), 32, CartographyPageInspector::finite);
        // Rejects non-numeric, infinite, zero and negative scales; "0.5" passes, "0" and "-2"
        // fail.
        form.field("screen.veiled.cartography.blocks_per_pixel", "1", 24,
                text -> finite(text) && Double.parseDouble(text) > 0.0);
        ui.caption(Component.translatable("screen.veiled.cartography.origin_center").getString());
        ui.action("screen.veiled.cartography.add_page", () -> ui.checked(() -> {
            // Stores pixels per block as the reciprocal, for example 4 blocks per pixel gives
            // 0.25; a tiny input such as 1e-320 overflows to infinity, which the check below turns
            // into an error.
            double scale = 1.0 / form.decimal("screen.veiled.cartography.blocks_per_pixel");
            if (!Double.isFinite(scale) || scale <= 0.0) {
                throw new IllegalArgumentException("Blocks per pixel must be positive");
            }
            // Places the world origin at the page centre: a 128 by 96 page gets pixel offsets 64.0
            // and 48.0, with the same scale on both axes.
            MapProjection projection = new MapProjection(
                    form.decimal("screen.veiled.cartography.origin_x"),
                    form.decimal("screen.veiled.cartography.origin_z"),
                    form.number("screen.veiled.cartography.page_width") / 2.0,
                    form.number("screen.veiled.cartography.page_height") / 2.0, scale, scale);
            form.apply(new MapEditorAction.AddPage(creatingPageId,
                    form.value("screen.veiled.cartography.page_name"),
                    form.number("screen.veiled.cartography.page_width"),
                    form.number("screen.veiled.cartography.page_height"), projection),
                    () -> {
                        // Runs only after a successful apply: it records the new page for
                        // selection and clears the id so the next create gets a fresh one.
                        ui.setNewPageId(creatingPageId);
                        creatingPageId = null;
                    });
        }));
    }

    private void buildRename(MapPage page) {
        CartographyInspectorFields.Binding form = ui.fields().bind(
                new CartographyEditorForms.FormKey(page.id(), "PAGE_RENAME", null),
                page.displayName(), ui.cartographyRevision());
        form.field("screen.veiled.cartography.page_name", page.displayName(), 80, text -> !text.isBlank());
        ui.action("screen.veiled.cartography.rename_page", () -> ui.checked(() ->
                form.apply(new MapEditorAction.RenamePage(page.id(),
                        form.value("screen.veiled.cartography.page_name")), () -> {
                })));
    }

    private void buildPageWindow(MapPage page) {
        // Kept in a field so that beginBounds and updateWindowDraft can reach this form after the
        // build finishes.
        windowForm = ui.fields().bind(new CartographyEditorForms.FormKey(page.id(), "PAGE_WINDOW", null),
                new PageWindowBaseline(page.width(), page.height(), page.projection()), ui.cartographyRevision());
        CartographyInspectorFields.Binding form = windowForm;
        ui.caption(Component.translatable("screen.veiled.cartography.resize_warning").getString());
        // The label follows the current state; toggling also cancels any drag in progress and
        // rebuilds so the label flips.
        ui.action(editingBounds ? "screen.veiled.cartography.page_bounds_finish"
                : "screen.veiled.cartography.page_bounds_begin", () -> {
            editingBounds = !editingBounds;
            bounds.cancel();
            ui.rebuild();
        });
        ui.action("screen.veiled.cartography.crop", () -> ui.checked(() ->
                ui.confirmResize(MapEditorAction.SetPageDimensions.Mode.CROP, form)));
        ui.action("screen.veiled.cartography.resample", () -> ui.checked(() ->
                ui.confirmResize(MapEditorAction.SetPageDimensions.Mode.RESAMPLE, form)));
        ui.caption(Component.translatable("screen.veiled.cartography.page_area").getString());
        // Area fields start at the full page, for example 0, 0, 128, 96 for a 128 by 96 page, and
        // accept any integer, including negatives.
        form.field("screen.veiled.cartography.page_left", "0", 12, CartographyPageInspector::integer);
        form.field("screen.veiled.cartography.page_top", "0", 12, CartographyPageInspector::integer);
        form.field("screen.veiled.cartography.page_right",
                Integer.toString(page.width()), 12, CartographyPageInspector::integer);
        form.field("screen.veiled.cartography.page_bottom",
                Integer.toString(page.height()), 12, CartographyPageInspector::integer);
        // The toggle only flips the flag and rebuilds; the flag is read when the page area is
        // applied.
        ui.action(discardOutside
                        ? "screen.veiled.cartography.discard_outside_on"
                        : "screen.veiled.cartography.discard_outside_off",
                () -> {
                    discardOutside = !discardOutside;
                    ui.rebuild();
                });
        // All four edges and the discard flag are read when the button is pressed and passed to
        // the context for confirmation.
        ui.action("screen.veiled.cartography.apply_page_area", () -> ui.checked(() ->
                ui.confirmPageWindow(new MapPageWindow(
                                form.number("screen.veiled.cartography.page_left"),
                                form.number("screen.veiled.cartography.page_top"),
                                form.number("screen.veiled.cartography.page_right"),
                                form.number("screen.veiled.cartography.page_bottom")),
                        discardOutside, form)));
    }

    private void buildPageOperations(MapPage page) {
        ui.action("screen.veiled.cartography.duplicate_page", () -> {
            String id = UUID.randomUUID().toString();
            // Keeps at most 75 characters before adding " copy", so a 100-character name becomes
            // 80 characters, the same limit as the name field.
            String name = page.displayName().substring(0, Math.min(page.displayName().length(), 75)) + " copy";
            // The new page is selected only when submit reports success.
            if (ui.submit(new MapEditorAction.DuplicateMapPage(page.id(), id, name))) {
                ui.setNewPageId(id);
            }
        });
        // Move actions appear only where a neighbour exists: none earlier for the first page, none
        // later for the last.
        int pageIndex = ui.pageIndex(page);
        if (pageIndex > 0) {
            ui.action("screen.veiled.cartography.page_earlier", () ->
                    ui.submit(new MapEditorAction.MoveMapPage(
                            page.id(), pageIndex - 1)));
        }
        if (pageIndex + 1 < ui.definition().pages().size()) {
            ui.action("screen.veiled.cartography.page_later", () ->
                    ui.submit(new MapEditorAction.MoveMapPage(
                            page.id(), pageIndex + 1)));
        }
        ui.action("screen.veiled.cartography.copy_drawing", ui::startCopy);
        ui.action("screen.veiled.cartography.remove_page", () -> ui.removePage(page));
        // Both link actions are offered only when another page links here.
        if (ui.hasIncomingLinks(page.id())) {
            ui.action("screen.veiled.cartography.inspect_incoming_links",
                    () -> ui.inspectIncomingLinks(page));
            ui.action("screen.veiled.cartography.redirect_incoming_links",
                    () -> ui.startRedirect(page));
        }
    }

    boolean editingBounds() {
        return editingBounds;
    }

    boolean discardOutside() {
        return discardOutside;
    }

    MapPageWindow boundsPreview() {
        return bounds.preview();
    }

    /**
     * Refuses to start when bounds editing is off, no window form has been built, or that form has
     * a pending apply; otherwise the controller decides.
     */
    boolean beginBounds(MapPage page, MapCanvasTransform transform, double x, double y) {
        if (!editingBounds || windowForm == null || windowForm.pending()) {
            return false;
        }
        return bounds.begin(page, transform, x, y);
    }

    /**
     * Copies a dragged window into the four area fields as integer strings, unless there is no
     * form yet or it is pending.
     */
    void updateWindowDraft(MapPageWindow window) {
        if (windowForm == null || windowForm.pending()) {
            return;
        }
        windowForm.set("screen.veiled.cartography.page_left", Integer.toString(window.left()));
        windowForm.set("screen.veiled.cartography.page_top", Integer.toString(window.top()));
        windowForm.set("screen.veiled.cartography.page_right", Integer.toString(window.right()));
        windowForm.set("screen.veiled.cartography.page_bottom", Integer.toString(window.bottom()));
    }

    boolean draggingBounds() {
        return bounds.dragging();
    }

    MapPageWindow dragBounds(MapCanvasTransform transform, double x, double y) {
        return bounds.drag(transform, x, y);
    }

    MapPageWindow finishBounds() {
        return bounds.finish();
    }

    MapPageWindow previewBounds() {
        return bounds.preview();
    }

    void cancelBounds() {
        bounds.cancel();
    }

    /**
     * Accepts integers from 1 to 8192; "0", "9000" and "12a" fail, and the integer check runs
     * first so parseInt cannot throw here.
     */
    private static boolean positiveDimension(String text) {
        return integer(text) && Integer.parseInt(text) > 0 && Integer.parseInt(text) <= 8192;
    }

    private static boolean integer(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException failure) {
            return false;
        }
    }

    /**
     * Rejects text that does not parse and values such as "NaN" or "Infinity", which parse but are
     * not finite.
     */
    private static boolean finite(String text) {
        try {
            return Double.isFinite(Double.parseDouble(text));
        } catch (NumberFormatException failure) {
            return false;
        }
    }
}
