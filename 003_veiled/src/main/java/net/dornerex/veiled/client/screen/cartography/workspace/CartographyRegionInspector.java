/*
 * Builds the inspector panel for the world regions of one map page and handles the canvas gestures
 * that edit them. The selected region id lives in the shared ClientMapEditorState workspace, while
 * an unsaved region is tracked by creatingRegionId. Fields, drag handles and rectangle drawing all
 * write into one form binding, keyed by page and region. build() and the mouse handlers share that
 * binding with previewDefinition() and overlayState(), so a draft can be previewed before
 * applyRegion() submits a SetPageWorldRegions action. When a player position is known, build()
 * also resolves which page that position opens to, both for the saved definition and for the
 * draft.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorOverlays;
import net.dornerex.veiled.client.screen.cartography.support.CartographyRegionDraft;
import net.dornerex.veiled.client.screen.cartography.support.MapRegionHandles;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageResolver;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.geometry.RectangleArea;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps gesture state between mouse events, so the click, drag and release calls for one gesture
 * must arrive on the same instance.
 */
final class CartographyRegionInspector {
    private final RegionInspectorContext ui;
    private final MapRegionHandles handles = new MapRegionHandles();
    /**
     * Id of a region that has not been applied yet. It keys the REGION_CREATE form, so the draft
     * fields stay the same across rebuilds until apply or a new Add Region call replaces it.
     */
    private String creatingRegionId;
    /**
     * World X and Z, floored to whole blocks, where a rectangle draw began. MapPoint.y holds the Z
     * value here, and a non-null value means a draw gesture is in progress.
     */
    private MapPoint regionStart;
    /**
     * Player X and Z projected into the current page's canvas coordinates, or null when there is
     * no player position.
     */
    private MapPoint resolutionPosition;
    private String resolvedPageId;
    /**
     * Page the player position would resolve to if the draft region were applied. It is null when
     * the draft fails to parse or there is no player.
     */
    private String previewResolvedPageId;

    /**
     * The selection is read from the editor workspace state rather than a field, so setters here
     * and elsewhere stay in step.
     */
    String selectedRegionId() {
        return ClientMapEditorState.cartographyWorkspace().region();
    }

    private void selectedRegionId(final String id) {
        ClientMapEditorState.cartographyWorkspace().region(id);
    }

    CartographyRegionInspector(final RegionInspectorContext ui) {
        this.ui = ui;
    }

    void build() {
        final MapPage page = ui.page();
        if (page == null) {
            return;
        }
        ui.caption(Component.translatable("screen.veiled.cartography.region_handles").getString());
        final WorldXZ player = ui.playerWorld();
        final CartographyDefinition book = ui.definition();
        // Resolves the player's page twice, against the saved book and against the draft preview.
        // The second caption appears only when the draft would change the result.
        if (player != null) {
            resolvedPageId = MapPageResolver.resolveOnOpen(
                    book,
                    page.id(),
                    player.x(),
                    ui.playerY(),
                    player.z());
            final MapPage resolved = book.page(resolvedPageId);
            ui.caption(Component.translatable("screen.veiled.cartography.resolves_to", resolved == null ? "?" : resolved.displayName()).getString());
            // Projection uses the current page, not the resolved one, because the marker is drawn
            // on the page being edited.
            resolutionPosition = page.projection().project(player.x(), player.z());
            final CartographyDefinition preview = previewDefinition(book, page);
            previewResolvedPageId = preview == null ? null : MapPageResolver.resolveOnOpen(
                    preview,
                    page.id(),
                    player.x(),
                    ui.playerY(),
                    player.z());
            if (previewResolvedPageId != null && !previewResolvedPageId.equals(resolvedPageId)) {
                final MapPage destination = preview.page(previewResolvedPageId);
                ui.caption(Component.translatable("screen.veiled.cartography.preview_resolves_to",
                        destination == null ? "?" : destination.displayName()).getString());
            }
        } else {
            resolutionPosition = null;
            previewResolvedPageId = null;
            resolvedPageId = null;
        }
        // While a two-corner capture is pending, only capture actions are offered. Cancel is
        // hidden once the second corner has been submitted.
        if (ui.capturePending()) {
            ui.caption(Component.translatable("screen.veiled.cartography.first_captured").getString());
            ui.action("screen.veiled.cartography.capture_second", ui::captureSecondCorner);
            ui.action("screen.veiled.cartography.move_world", ui::leaveEditor);
            if (!ui.captureSubmissionPending()) {
                ui.action("gui.cancel", ui::cancelCapture);
            }
            return;
        }
        // Starting a new region mints a fresh id, which yields a new form key, so the fields start
        // from defaults instead of the previous draft.
        ui.action("screen.veiled.cartography.add_region", () -> {
            handles.clear();
            selectedRegionId(null);
            creatingRegionId = UUID.randomUUID().toString();
            ui.rebuild();
        });
        final MapWorldRegion selected = region(page, selectedRegionId());
        // Guarantees form() has a creation key whenever nothing is selected.
        if (selected == null && creatingRegionId == null) {
            creatingRegionId = UUID.randomUUID().toString();
        }
        // The binding is created before buildFields so the bound validators can read the opposite
        // field from the same form.
        final CartographyInspectorFields.Binding form = form(page, selected);
        buildFields(page, selected, form);
        if (selected == null) {
            ui.action("screen.veiled.cartography.capture_first", () -> ui.checked(() -> captureFirst(page, form)));
        }
        ui.action("screen.veiled.cartography.apply", () -> ui.checked(() -> applyRegion(page, selected, form)));
        // Split and remove depend on the vertex or edge chosen by an earlier canvas click. Handles
        // are cleared afterwards because the footprint indices change.
        if (handles.canSplit()) {
            ui.action("screen.veiled.cartography.split_edge", () -> ui.checked(() -> {
                updateRegionFootprint(form, handles.split());
                handles.clear();
            }));
        }
        if (handles.canRemove()) {
            ui.action("screen.veiled.cartography.remove_vertex", () -> ui.checked(() -> {
                updateRegionFootprint(form, handles.remove());
                handles.clear();
            }));
        }
        // Delete bypasses the form and submits the page's region list without the selected id.
        if (selected != null) {
            ui.action("screen.veiled.cartography.delete", () -> ui.submitAction(new MapEditorAction.SetPageWorldRegions(
                    page.id(),
                    page.worldRegions().stream().filter(candidate -> !candidate.id().equals(selected.id())).toList())));
            // A region without a footprint becomes a rectangular play area from its bounds.
            // Otherwise its footprint polygon is used.
            ui.action("screen.veiled.cartography.use_gameplay_area", () -> ui.confirmAction(
                    "screen.veiled.cartography.use_gameplay_area",
                    new MapEditorAction.SetPlayArea(selected.footprint().isEmpty()
                            ? (PlayArea) new RectangleArea(
                                    selected.minX(),
                                    selected.minZ(),
                                    selected.maxX(),
                                    selected.maxZ())
                            : (PlayArea) new PolygonArea(selected.footprint()))));
        }
        // Each existing region gets a button that selects it and clears any handle state.
        for (final MapWorldRegion candidate : page.worldRegions()) {
            ui.actionLiteral(candidate.name(), () -> {
                handles.clear();
                selectedRegionId(candidate.id());
                ui.rebuild();
            });
        }
    }

    /**
     * New-region defaults sit around the player. For example, a player at X 10.7, Z -3.2 and block
     * Y 64 gives X 10 to 26, Y 62 to 67 and Z -4 to 12; without a player, X and Z start at 0.
     */
    private void buildFields(final MapPage page, final MapWorldRegion region, final CartographyInspectorFields.Binding form) {
        form.field("screen.veiled.cartography.region_name",
                region == null ? page.displayName() : region.name(), 64,
                text -> !text.isBlank());
        form.field("screen.veiled.cartography.priority",
                region == null ? "0" : Integer.toString(region.priority()), 11,
                InspectorWidgets::integer);
        final WorldXZ player = ui.playerWorld();
        final int x = region == null ? player == null ? 0 : (int) Math.floor(player.x()) : region.minX();
        final int y = region == null ? ui.playerBlockY() - 2 : region.minY();
        final int z = region == null ? player == null ? 0 : (int) Math.floor(player.z()) : region.minZ();
        final int maxX = region == null ? x + 16 : region.maxX();
        final int maxY = region == null ? y + 5 : region.maxY();
        final int maxZ = region == null ? z + 16 : region.maxZ();
        // Each bound is checked against its partner through pairedBoundsValid, so min must stay
        // strictly below max.
        form.field("screen.veiled.cartography.min_x", Integer.toString(x), 12, pairedBoundsValid(form, "min_x"));
        form.field("screen.veiled.cartography.max_x", Integer.toString(maxX), 12, pairedBoundsValid(form, "max_x"));
        form.field("screen.veiled.cartography.min_y", Integer.toString(y), 12, pairedBoundsValid(form, "min_y"));
        form.field("screen.veiled.cartography.max_y", Integer.toString(maxY), 12, pairedBoundsValid(form, "max_y"));
        form.field("screen.veiled.cartography.min_z", Integer.toString(z), 12, pairedBoundsValid(form, "min_z"));
        form.field("screen.veiled.cartography.max_z", Integer.toString(maxZ), 12, pairedBoundsValid(form, "max_z"));
        // A blank footprint is accepted and leaves the region as a box. Otherwise the text must
        // parse to a non-empty vertex list, and parse errors count as invalid.
        form.field("screen.veiled.cartography.footprint", region == null ? "" : formatVertices(region.footprint()), 2048,
                text -> {
                    try {
                        return text.isBlank() || !parseVertices(text).isEmpty();
                    } catch (final IllegalArgumentException failure) {
                        return false;
                    }
                });
    }

    /**
     * New regions use the draft id and existing ones keep theirs, so replacementRegions overwrites
     * in place by id.
     */
    private void applyRegion(final MapPage page, final MapWorldRegion selected, final CartographyInspectorFields.Binding form) {
        final String id = selected == null ? creatingRegionId : selected.id();
        final List<MapWorldRegion> regions = replacementRegions(page, id, form);
        form.apply(new MapEditorAction.SetPageWorldRegions(page.id(), regions), () -> {
            // The callback only moves the selection if the user is still on the same page and the
            // same draft or selection, so a newer choice made meanwhile is not overwritten.
            final boolean stillEditing = ui.page() != null
                    && ui.page().id().equals(page.id())
                    && (selected == null ? id.equals(creatingRegionId) : id.equals(selectedRegionId()));
            if (stillEditing) {
                selectedRegionId(id);
                creatingRegionId = null;
            }
        });
    }

    /**
     * Removes any region with the same id and appends the parsed draft, so an edited region moves
     * to the end of the list. previewDefinition treats an IllegalArgumentException from here as
     * having no preview.
     */
    private static List<MapWorldRegion> replacementRegions(
            final MapPage page,
            final String id,
            final CartographyInspectorFields.Binding form) {
        final MapWorldRegion replacement = CartographyRegionDraft.parse(form.values()).toRegion(id);
        final var regions = new ArrayList<>(page.worldRegions());
        regions.removeIf(region -> region.id().equals(id));
        regions.add(replacement);
        return regions;
    }
    /**
     * Reuses the draft id so the captured corner belongs to the same region the form describes. A
     * blank name stops the capture before anything is submitted.
     */
    private void captureFirst(final MapPage page, final CartographyInspectorFields.Binding form) {
        final String id = creatingRegionId == null ? UUID.randomUUID().toString() : creatingRegionId;
        final String name = form.value("screen.veiled.cartography.region_name");
        final int priority = form.number("screen.veiled.cartography.priority");
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException();
        }
        form.apply(new MapEditorAction.CaptureMapCorner(page.id(), id, true, priority, name), () -> {
            creatingRegionId = id;
            ui.beginCapture(id, priority, name);
        });
    }

    /**
     * Returns false only when there is no page or transform or an arrival point is being picked.
     * Every other click is consumed, even one that hits nothing.
     */
    boolean mouseClicked(final MapPage page, final MapCanvasTransform transform, final MouseButtonEvent event) {
        if (page == null || transform == null || ui.arrivalSelecting()) {
            return false;
        }
        final MapWorldRegion selected = region(page, selectedRegionId());
        if (selected != null) {
            try {
                // Handles of the selected region take precedence over hit-testing. For button 3
                // the handle is grabbed but dragging stops at once, leaving it chosen for split or
                // remove.
                if (handles.begin(regionFootprint(selected), page.projection(), transform, event.x(), event.y())) {
                    if (event.button() == 3) {
                        handles.stopDragging();
                        ui.rebuild();
                    }
                    return true;
                }
            } catch (final IllegalArgumentException failure) {
                ui.checked(() -> { throw failure; });
                return true;
            }
        }
        final MapPoint canvas = transform.toCanvas(event.x(), event.y());
        // Region outlines are stored in world X and Z, so they are projected to canvas space
        // before the containment test. The highest priority wins, and ties go to the lower id.
        final MapWorldRegion hit = page.worldRegions().stream()
                .sorted(Comparator.comparingInt(MapWorldRegion::priority).reversed()
                        .thenComparing(MapWorldRegion::id))
                .filter(candidate -> MapPolygons.contains(candidate.outline().stream()
                        .map(point -> page.projection().project(point.x(), point.y()))
                        .toList(), canvas))
                .findFirst()
                .orElse(null);
        if (hit != null) {
            handles.clear();
            selectedRegionId(hit.id());
            ui.rebuild();
        } else if (selectedRegionId() == null && event.button() == 1) {
            final WorldXZ world = page.projection().unproject(canvas);
            regionStart = new MapPoint(Math.floor(world.x()), Math.floor(world.z()));
        }
        return true;
    }

    /**
     * A rectangle draw takes precedence over handle dragging. handles.drag returns null when the
     * footprint did not change.
     */
    boolean mouseDragged(final MapPage page, final MapCanvasTransform transform, final MouseButtonEvent event) {
        if (regionStart != null) {
            drawRegion(page, transform, event.x(), event.y());
            return true;
        }
        if (!handles.dragging()) {
            return false;
        }
        final List<MapPoint> points = handles.drag(page.projection(), transform, event.x(), event.y());
        if (points != null) {
            final MapWorldRegion region = region(page, selectedRegionId());
            if (region != null) {
                updateRegionFootprint(form(page, region), points);
            }
        }
        return true;
    }

    /**
     * The release applies the final cursor position before ending the draw, then rebuilds so the
     * fields show the result.
     */
    boolean mouseReleased(final MapPage page, final MapCanvasTransform transform, final MouseButtonEvent event) {
        if (regionStart != null) {
            drawRegion(page, transform, event.x(), event.y());
            regionStart = null;
            ui.rebuild();
            return true;
        }
        if (handles.dragging()) {
            handles.finish();
            ui.rebuild();
            return true;
        }
        return false;
    }

    /**
     * Corners are normalised so the drag works in any direction. For example, a start of (5,10)
     * and a cursor at world (2.4, 3.9) floor to (2,3), giving the rectangle (2,3), (5,3), (5,10),
     * (2,10). A zero-width or zero-height drag changes nothing.
     */
    private void drawRegion(final MapPage page, final MapCanvasTransform transform, final double x, final double y) {
        final WorldXZ world = page.projection().unproject(transform.toCanvas(x, y));
        final double left = Math.min(regionStart.x(), Math.floor(world.x()));
        final double right = Math.max(regionStart.x(), Math.floor(world.x()));
        final double top = Math.min(regionStart.y(), Math.floor(world.z()));
        final double bottom = Math.max(regionStart.y(), Math.floor(world.z()));
        if (left < right && top < bottom) {
            // Drawing always writes to the creation form, since it only starts when nothing is
            // selected.
            updateRegionFootprint(form(page, null), List.of(
                    new MapPoint(left, top),
                    new MapPoint(right, top),
                    new MapPoint(right, bottom),
                    new MapPoint(left, bottom)));
        }
    }

    /**
     * Writes the footprint text and widens the X and Z bounds to whole blocks that enclose it; the
     * Y bounds are left alone. For example, vertices with X 1.5 and 4.2 give min_x 1 and max_x 5.
     * An empty list throws, which callers route through ui.checked.
     */
    private void updateRegionFootprint(final CartographyInspectorFields.Binding form, final List<MapPoint> points) {
        if (points == null || points.isEmpty()) {
            throw new IllegalArgumentException("Invalid region footprint");
        }
        form.set("screen.veiled.cartography.footprint", formatVertices(points));
        form.set("screen.veiled.cartography.min_x", Integer.toString((int) Math.floor(points.stream().mapToDouble(MapPoint::x).min().orElseThrow())));
        form.set("screen.veiled.cartography.max_x", Integer.toString((int) Math.ceil(points.stream().mapToDouble(MapPoint::x).max().orElseThrow())));
        form.set("screen.veiled.cartography.min_z", Integer.toString((int) Math.floor(points.stream().mapToDouble(MapPoint::y).min().orElseThrow())));
        form.set("screen.veiled.cartography.max_z", Integer.toString((int) Math.ceil(points.stream().mapToDouble(MapPoint::y).max().orElseThrow())));
        ui.rebuild();
    }

    /**
     * Returns a copy of the book in which the current page's regions include the draft. It returns
     * null when the inputs are missing or the draft does not parse.
     */
    CartographyDefinition previewDefinition(final CartographyDefinition book, final MapPage page) {
        if (book == null || page == null) {
            return null;
        }
        final MapWorldRegion selected = region(page, selectedRegionId());
        try {
            final CartographyInspectorFields.Binding form = form(page, selected);
            final String id = selected == null ? creatingRegionId : selected.id();
            final List<MapWorldRegion> regions = replacementRegions(page, id, form);
            return CartographyEdits.replacePage(book, CartographyEdits.regions(page, regions));
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * If the footprint fails to parse, the overlay gets no preview outline instead of an error.
     */
    CartographyEditorOverlays.RegionOverlayState overlayState(final MapPage page) {
        final MapWorldRegion selected = region(page, selectedRegionId());
        List<MapPoint> preview = null;
        try {
            preview = regionFootprint(selected);
        } catch (final IllegalArgumentException ignored) {
        }
        return new CartographyEditorOverlays.RegionOverlayState(
                selectedRegionId(), preview, resolutionPosition, resolvedPageId, previewResolvedPageId);
    }

    /**
     * Edits already written to the form during the gesture are kept; only the gesture state is
     * dropped.
     */
    void cancelGesture() {
        regionStart = null;
        handles.clear();
    }

    boolean dragging() {
        return regionStart != null || handles.dragging();
    }

    void selectRegion(final String id) {
        selectedRegionId(id);
    }

    String creatingRegionId() {
        return creatingRegionId;
    }

    /**
     * Restores only the selection. Any draft id is left as it was.
     */
    void resumeCapture(final String id) {
        selectedRegionId(id);
    }

    /**
     * Restores the draft id so form() finds the same REGION_CREATE binding as before.
     */
    void resumeCreate(final String id) {
        selectedRegionId(null);
        creatingRegionId = id;
    }

    /**
     * Creation drafts are keyed by the draft id and edits by the region id, so each region's
     * unsaved fields stay separate on every page.
     */
    private CartographyInspectorFields.Binding form(final MapPage page, final MapWorldRegion selected) {
        final CartographyEditorForms.FormKey key = selected == null
                ? new CartographyEditorForms.FormKey(page.id(), "REGION_CREATE", creatingRegionId)
                : new CartographyEditorForms.FormKey(page.id(), "REGION", selected.id());
        return ui.fields().bind(key, selected, ui.cartographyRevision());
    }

    /**
     * Uses ui.page() rather than a passed page. An existing region falls back to its stored
     * outline when the footprint field is blank, and parse errors propagate.
     */
    private List<MapPoint> regionFootprint(final MapWorldRegion region) {
        if (region == null) {
            return parseVertices(form(ui.page(), null).value("screen.veiled.cartography.footprint"));
        }
        final CartographyInspectorFields.Binding form = form(ui.page(), region);
        final String text = form.value("screen.veiled.cartography.footprint");
        return text != null && !text.isBlank() ? parseVertices(text) : region.outline();
    }

    /**
     * The partner key swaps the prefix, so min_y pairs with max_y. The check passes when the
     * partner is missing or not an integer; for example, min_x 5 fails against max_x 5.
     */
    private Predicate<String> pairedBoundsValid(final CartographyInspectorFields.Binding form, final String key) {
        return text -> {
            if (!InspectorWidgets.integer(text)) {
                return false;
            }
            final String opposite = key.startsWith("min_")
                    ? "max_" + key.substring(4)
                    : "min_" + key.substring(4);
            final String value = form.value("screen.veiled.cartography." + opposite);
            return value == null
                    || !InspectorWidgets.integer(value)
                    || (key.startsWith("min_")
                    ? Integer.parseInt(text) < Integer.parseInt(value)
                    : Integer.parseInt(text) > Integer.parseInt(value));
        };
    }

    /**
     * Linear search by id. A null page or id yields null, which callers treat as no selection.
     */
    private static MapWorldRegion region(final MapPage page, final String id) {
        return page == null || id == null
                ? null
                : page.worldRegions().stream().filter(region -> region.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Expects "x,z" pairs separated by semicolons, with blank text giving an empty list.
     * NumberFormatException extends IllegalArgumentException, so callers that catch the latter
     * also catch bad numbers. The list comes from the PolygonArea rather than the raw parse.
     */
    private static List<MapPoint> parseVertices(final String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        final ArrayList<MapPoint> vertices = new ArrayList<>();
        for (final String pair : text.split(";")) {
            final String[] coordinates = pair.trim().split(",");
            if (coordinates.length != 2) {
                throw new IllegalArgumentException("Enter X,Z pairs separated by semicolons");
            }
            vertices.add(new MapPoint(
                    Double.parseDouble(coordinates[0].trim()),
                    Double.parseDouble(coordinates[1].trim())));
        }
        return new PolygonArea(vertices).vertices();
    }

    /**
     * Produces the same "x,z; x,z" layout that parseVertices reads, with each value printed as a
     * double, for example "3.0,4.0".
     */
    private static String formatVertices(final List<MapPoint> points) {
        return points.stream().map(point -> point.x() + "," + point.y()).collect(Collectors.joining("; "));
    }
}
