/*
 * Turns canvas clicks, drags and releases into map edits for the active tool. The click method
 * handles the eyedropper, text labels and fills itself, and passes other tools to begin. Screen
 * positions are converted to clamped map cells and run through drag, which builds a brush stroke,
 * a span list, a moved element or hotspot, or a rectangle polygon. On release, releaseInput makes
 * one MapEditorAction from that state and passes it to commit. Polygon vertices build up over
 * several clicks until finishPolygon closes them into a hotspot, and fills run as background jobs
 * that the fillCancellation flag can stop or mark as outdated.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorJobs;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.raster.PixelPainting;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.cartography.raster.PixelStroke;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/**
 * Owns Cartography canvas tools, in-progress gestures, selection state, and polygon creation.
 */
final class MapCanvasToolController {

    /**
     * Tool changes should go through selectTool so that gesture state from the old tool is
     * cleared.
     */
    Tool tool = Tool.DRAW;
    final MapCanvasSelection selection = new MapCanvasSelection();

    /**
     * Holds clicked vertices for POLYGON and the dragged rectangle for HOTSPOT; it survives
     * release so releaseInput can hand a HOTSPOT rectangle to finishPolygon.
     */
    final List<MapPoint> polygon = new ArrayList<>();

    /**
     * A non-null dragStart marks an active drag, and drag and release return early without it;
     * last is the previous cell of a freehand stroke.
     */
    private MapPoint dragStart, last;
    /**
     * Rebuilt on every drag for RECTANGLE and OUTLINE; read by pixels only while stroke is null.
     */
    private final List<PixelSpan> spans = new ArrayList<>();
    /**
     * Selected element shifted by the drag offset; release commits it only if it is valid and
     * changed.
     */
    MapElement preview;
    /**
     * Translated vertices of the selected hotspot; empty means no hotspot is being moved.
     */
    List<MapPoint> movedPolygon = List.of();
    final CartographyPaintSettings paint;
    /**
     * Captured once in begin: 0 for ERASER, otherwise the paint color after the button was
     * selected.
     */
    private int gestureColor;
    /** Mouse button that started the pending gesture; -1 when no gesture is in progress. */
    private int gestureButton = -1;
    /**
     * Brush stroke for DRAW, ERASER and LINE; when set it takes precedence over spans in pixels.
     */
    private PixelStroke stroke;
    /**
     * One-shot mode: the next click samples a color and clears the flag.
     */
    boolean eyedropper;
    /**
     * Flag of the newest fill job; non-null while filling, and the job callback compares it by
     * identity to drop results from outdated jobs.
     */
    private AtomicBoolean fillCancellation;
    private static final String TASK_FILL = "fill";

    MapCanvasToolController(CartographyPaintSettings paint) {
        this.paint = paint;
    }

    void selectTool(Tool next) {
        // Uses the no-argument cancel, which clears gesture and polygon state but does not touch a
        // running fill job.
        cancel();
        tool = next;
    }

    boolean filling() {
        return fillCancellation != null;
    }

    void cancel(CartographyEditorJobs jobs) {
        // Setting the flag before dropping the field lets the running job's cancel check stop its
        // work and makes its callback return early.
        if (fillCancellation != null) {
            fillCancellation.set(true);
            fillCancellation = null;
            jobs.cancel(TASK_FILL);
        }
        cancel();
    }

    void cancel() {
        preview = null;
        dragStart = last = null;
        stroke = null;
        gestureButton = -1;
        movedPolygon = List.of();
        polygon.clear();
        spans.clear();
    }

    /**
     * Only the button that began the gesture ends it; after reset gestureButton is -1, so no
     * button matches.
     */
    boolean releasesGesture(int button) {
        return gestureButton == button;
    }

    List<PixelSpan> pixels() {
        // Returns a copy of spans because release clears that list right after building the action
        // from it.
        return stroke == null ? List.copyOf(spans) : stroke.spans(64 * 64 * 64);
    }

    boolean finishPolygon() {
        // Needs at least three vertices. If the last vertex differs from the first in both x and
        // y, a corner is added so both closing edges are axis-aligned, e.g. first (2,2), last
        // (5,8) adds (2,8). At 64 vertices there is no room for the corner, so closing fails.
        if (polygon.size() < 3) return false;
        ArrayList<MapPoint> closed = new ArrayList<>(polygon);
        MapPoint first = closed.getFirst(), last = closed.getLast();
        if (last.x() != first.x() && last.y() != first.y()) {
            if (closed.size() >= 64) return false;
            closed.add(new MapPoint(first.x(), last.y()));
        }
        // The stored polygon is replaced only when the closed shape passes both checks; on failure
        // it is left unchanged.
        if (!MapPolygons.valid(closed) || !MapPolygons.orthogonal(closed)) return false;
        polygon.clear();
        polygon.addAll(closed);
        return true;
    }

    /**
     * Floors to a whole cell and clamps to the page, e.g. (-0.5, 12.7) on a 10×10 page becomes (0,
     * 9).
     */
    private MapPoint cell(MapPage page, MapPoint point) {
        return new MapPoint(
                Math.clamp((int) Math.floor(point.x()), 0, page.width() - 1),
                Math.clamp((int) Math.floor(point.y()), 0, page.height() - 1)
        );
    }

    MapEditorAction begin(MapPage page, MapPoint point, MapPoint screen, double scale, boolean cycle, int mouseButton) {
        // FILL is not in this list because click selects the fill button itself.
        boolean painting = tool == Tool.DRAW
                || tool == Tool.ERASER
                || tool == Tool.LINE
                || tool == Tool.RECTANGLE
                || tool == Tool.OUTLINE;
        if (painting) {
            paint.selectButton(mouseButton);
        }
        gestureButton = mouseButton;
        // Read after selectButton, so the mouse button affects which color the gesture paints
        // with.
        gestureColor = tool == Tool.ERASER ? 0 : paint.color();
        point = cell(page, point);
        // Each new vertex snaps to the axis of the larger move from the previous one: from (4,4),
        // a click at (9,6) becomes (9,4); a tie such as (6,6) keeps x and becomes (4,6). Duplicate
        // points are skipped, and dragStart stays null, so drag and release ignore this tool.
        if (tool == Tool.POLYGON) {
            if (polygon.size() >= 64) return null;
            if (!polygon.isEmpty()) {
                MapPoint previous = polygon.getLast();
                point = Math.abs(point.x() - previous.x()) > Math.abs(point.y() - previous.y())
                        ? new MapPoint(point.x(), previous.y())
                        : new MapPoint(previous.x(), point.y());
            }
            if (!polygon.contains(point)) polygon.add(point);
            return null;
        }
        last = dragStart = point;
        if (tool == Tool.SELECT) {
            // Passes 6.0 / scale as the pick distance, which is 3 at scale 2.
            selection.select(page, point, 6.0 / scale, cycle, scale);
        }
        else if (tool == Tool.DRAW || tool == Tool.ERASER) {
            stroke = new PixelStroke(page.width(), page.height(), paint.diameter(), gestureColor);
            // A zero-length first segment means a click with no movement still paints under the
            // brush.
            stroke.segment(point, point);
        }
        else {
            // Runs one drag at the start point, so a HOTSPOT gives a one-cell rectangle and shapes
            // show before the mouse moves.
            drag(page, point, scale);
        }
        return null;
    }

    boolean drag(MapPage page, MapPoint end, double scale) {
        if (dragStart == null) return false;
        end = cell(page, end);
        if (tool == Tool.SELECT) {
            MapElement selected = selection.element(page);
            MapHotspot hotspot = selection.hotspot(page);
            // The offset is always measured from dragStart, so each drag recomputes the move from
            // the original position. An element selection takes precedence over a hotspot.
            if (selected != null) preview = CartographyEdits.move(
                    selected,
                    end.x() - dragStart.x(),
                    end.y() - dragStart.y()
            );
            else if (hotspot != null) {
                double dx = end.x() - dragStart.x(), dy = end.y() - dragStart.y();
                movedPolygon = hotspot.polygon().stream()
                        .map(p -> new MapPoint(p.x() + dx, p.y() + dy))
                        .toList();
            }
        }
        else if (tool == Tool.HOTSPOT) {
            polygon.clear();
            double left = Math.min(dragStart.x(), end.x());
            double top = Math.min(dragStart.y(), end.y());
            // Adding 1 to the far edges makes the rectangle cover the end cells: a drag from (3,5)
            // to (1,2) gives left 1, top 2, right 4, bottom 6.
            double right = Math.max(dragStart.x(), end.x()) + 1;
            double bottom = Math.max(dragStart.y(), end.y()) + 1;
            polygon.addAll(List.of(
                    new MapPoint(left, top),
                    new MapPoint(right, top),
                    new MapPoint(right, bottom),
                    new MapPoint(left, bottom)
            ));
        }
        else if (tool == Tool.DRAW || tool == Tool.ERASER) {
            // A segment is added only when the cursor enters a new cell, and each one continues
            // from the previous cell.
            if (!last.equals(end)) {
                stroke.segment(last, end);
                last = end;
            }
        }
        else if (tool == Tool.LINE || tool == Tool.RECTANGLE || tool == Tool.OUTLINE) {
            if (tool == Tool.LINE) {
                // The line stroke is rebuilt from dragStart on every drag, so only the final line
                // stays.
                stroke = new PixelStroke(page.width(), page.height(), paint.diameter(), gestureColor);
                stroke.segment(dragStart, end);
                return true;
            }
            // Spans are replaced, not appended; the last argument is true only for RECTANGLE,
            // which is what separates it from OUTLINE.
            spans.clear();
            spans.addAll(tool == Tool.LINE
                    ? PixelPainting.line((int) dragStart.x(), (int) dragStart.y(), (int) end.x(), (int) end.y(), gestureColor)
                    : PixelPainting.rectangle((int) dragStart.x(), (int) dragStart.y(), (int) end.x(), (int) end.y(), gestureColor,
                    tool == Tool.RECTANGLE));
        }
        return true;
    }

    MapEditorAction release(MapPage page, MapPoint screen, double scale) {
        if (dragStart == null) return null;
        MapEditorAction action = null;
        List<PixelSpan> pixels = pixels();
        // Precedence: painted pixels, then a changed element preview, then a moved hotspot.
        // Dragging an element back to its start gives no action.
        if (!pixels.isEmpty()) action = paintAction(page, pixels);
        else if (preview != null && CartographyValidator.validElement(page, preview) && !preview.equals(selection.element(page)))
            action = new MapEditorAction.ReplaceMapElement(page.id(), preview);
        else if (!movedPolygon.isEmpty()) {
            MapHotspot hotspot = selection.hotspot(page);
            // Keeps the hotspot's id, label, priority and action, changing only its polygon; it is
            // applied only if it is valid and every vertex lies on the page.
            MapHotspot replacement = new MapHotspot(hotspot.id(), hotspot.label(), movedPolygon, hotspot.priority(), hotspot.action());
            if (CartographyValidator.validHotspot(replacement) && movedPolygon.stream()
                    .allMatch(p -> CartographyValidator.inside(page, p)))
                action = new MapEditorAction.ReplaceMapHotspot(page.id(), replacement);
        }
        // Resets the gesture but leaves selection and polygon untouched.
        preview = null;
        dragStart = last = null;
        stroke = null;
        gestureButton = -1;
        movedPolygon = List.of();
        spans.clear();
        return action;
    }

    Tool shortcut(int key) {
        return switch (key) {
            // B and P both map to DRAW; keys not listed return null.
            case SDLScancode.SDL_SCANCODE_B, SDLScancode.SDL_SCANCODE_P -> Tool.DRAW;
            case SDLScancode.SDL_SCANCODE_E -> Tool.ERASER;
            case SDLScancode.SDL_SCANCODE_F -> Tool.FILL;
            case SDLScancode.SDL_SCANCODE_L -> Tool.LINE;
            case SDLScancode.SDL_SCANCODE_S -> Tool.SELECT;
            case SDLScancode.SDL_SCANCODE_T -> Tool.TEXT;
            default -> null;
        };
    }

    /** Button 1 is always accepted; button 3 only for paint tools or the eyedropper. */
    boolean acceptsButton(int button) {
        boolean painting = tool == Tool.DRAW
                || tool == Tool.ERASER
                || tool == Tool.LINE
                || tool == Tool.RECTANGLE
                || tool == Tool.OUTLINE
                || tool == Tool.FILL;
        return button == 1 || (button == 3 && (painting || eyedropper));
    }

    /**
     * The eyedropper is handled before the tool and permission checks. SELECT is always allowed,
     * labelTool needs labelsEnabled, linkTool needs linksEnabled, and any other tool needs
     * paintEnabled. The gesture starts on selectable, while the selection callbacks query page.
     */
    void click(
            MapPage page,
            MapPage selectable,
            MapPoint point,
            double x,
            double y,
            double scale,
            boolean doubleClick,
            int button,
            boolean labelsEnabled,
            boolean linksEnabled,
            boolean paintEnabled,
            CartographyEditorJobs jobs,
            Function<MapEditorAction, Boolean> commit,
            Consumer<String> error,
            Runnable rebuild,
            Consumer<Runnable> checked,
            Consumer<MapPoint> label,
            Consumer<MapHotspot> selectedLink,
            Runnable selectedLabel,
            Runnable selectedDrawing
    ) {
        if (eyedropper) {
            paint.selectButton(button);
            // A sampled value of 0 leaves the color unchanged, but the eyedropper still turns off.
            int sampled = page.drawing().pixels().sample((int) point.x(), (int) point.y());
            if (sampled != 0) paint.setColor(paint.active(), sampled);
            eyedropper = false;
            rebuild.run();
            return;
        }
        boolean labelTool = tool == Tool.TEXT;
        boolean linkTool = tool == Tool.HOTSPOT || tool == Tool.POLYGON;
        if ((labelTool && !labelsEnabled) || (linkTool && !linksEnabled)
                || (tool != Tool.SELECT && !labelTool && !linkTool && !paintEnabled)) return;
        if (tool == Tool.TEXT) {
            selection.id(null);
            label.accept(point);
            return;
        }
        if (tool == Tool.FILL) {
            paint.selectButton(button);
            fillAt(page, point, jobs, commit, error);
            return;
        }
        // After a SELECT click, exactly one of the three selection callbacks runs: hotspot first,
        // then element, then drawing.
        checked.accept(() -> begin(selectable, point, new MapPoint(x, y), scale, doubleClick, button));
        if (tool == Tool.SELECT) {
            MapHotspot hotspot = selection.hotspot(page);
            if (hotspot != null) selectedLink.accept(hotspot);
            else if (selection.element(page) != null) selectedLabel.run();
            else selectedDrawing.run();
        }
        else if (tool == Tool.POLYGON) rebuild.run();
    }

    /**
     * Work reads only the snapshot page, and context is captured so the result can be dropped if
     * the editor has moved on. A new flag replaces the field, so the callback of any earlier job
     * sees a mismatch and returns. Terrain mode uses the surface fill without a color.
     */
    void fillAt(
            MapPage snapshot,
            MapPoint point,
            CartographyEditorJobs jobs,
            Function<MapEditorAction, Boolean> commit,
            Consumer<String> error
    ) {
        AtomicBoolean cancelled = new AtomicBoolean();
        fillCancellation = cancelled;
        CartographyGeometryPreviewController.EditorWorkContext context = CartographyGeometryPreviewController.captureContext(snapshot.id());
        boolean terrain = tool != Tool.ERASER && paint.source() == CartographyPaintSource.SURFACE;
        int color = tool == Tool.ERASER ? 0 : paint.color();
        jobs.submit(
                TASK_FILL,
                () -> terrain
                        ? PixelPainting.fillSelection(
                        snapshot.drawing().pixels(),
                        snapshot.width(),
                        snapshot.height(),
                        (int) point.x(),
                        (int) point.y(),
                        32000000,
                        () -> cancelled.get() || Thread.currentThread().isInterrupted()
                )
                        : PixelPainting.fill(
                        snapshot.drawing().pixels(),
                        snapshot.width(),
                        snapshot.height(),
                        (int) point.x(),
                        (int) point.y(),
                        color,
                        32000000,
                        () -> cancelled.get() || Thread.currentThread().isInterrupted()
                ),
                (spans, failure) -> {
                    // Ignores results from a job that was superseded; otherwise clears the field
                    // so filling() reports false.
                    if (fillCancellation != cancelled) return;
                    fillCancellation = null;
                    if (cancelled.get() || !CartographyGeometryPreviewController.stillCurrent(context)) return;
                    // Any job failure, and any IllegalArgumentException from commit, is shown as
                    // the same fill_too_large message.
                    if (failure != null) {
                        error.accept(Component.translatable("screen.veiled.cartography.fill_too_large").getString());
                        return;
                    }
                    // An empty fill commits nothing.
                    if (spans.isEmpty()) return;
                    try {
                        if (terrain) commit.apply(new MapEditorAction.PaintMapTerrain(snapshot.id(), spans));
                        else commit.apply(new MapEditorAction.PaintMapPixels(snapshot.id(), spans));
                    } catch (IllegalArgumentException invalid) {
                        error.accept(Component.translatable("screen.veiled.cartography.fill_too_large").getString());
                    }
                }
        );
    }

    boolean dragInput(MapPage page, MapCanvasTransform transform, double x, double y, Consumer<String> error) {
        // An IllegalArgumentException from drag abandons the whole gesture, reports its message
        // and returns false.
        try {
            return drag(page, point(page, transform, x, y), transform.scale());
        } catch (IllegalArgumentException failure) {
            cancel();
            error.accept(failure.getMessage());
            return false;
        }
    }

    boolean releaseInput(
            MapPage page,
            MapCanvasTransform transform,
            UiRect canvas,
            int button,
            double x,
            double y,
            Function<MapEditorAction, Boolean> commit,
            Runnable finishPolygon,
            Consumer<String> error
    ) {
        // Returns false for other buttons; true means the release was handled, even when it ended
        // in an error.
        if (!releasesGesture(button)) return false;
        try {
            // The final drag runs only when the pointer is over the canvas; outside it, the last
            // dragged state is kept.
            if (canvas.contains(x, y)) drag(page, point(page, transform, x, y), transform.scale());
            MapEditorAction action = release(page, new MapPoint(x, y), transform.scale());
            if (action != null) {
                commit.apply(action);
                return true;
            }
            // A HOTSPOT drag makes no action of its own; the rectangle in polygon goes to the
            // finishPolygon callback.
            if (tool == Tool.HOTSPOT && !polygon.isEmpty()) {
                finishPolygon.run();
                return true;
            }
            return false;
        } catch (IllegalArgumentException failure) {
            cancel();
            error.accept(failure.getMessage());
            return true;
        }
    }

    /**
     * Same flooring and clamping as cell, but for screen input converted through the transform.
     */
    static MapPoint point(MapPage page, MapCanvasTransform transform, double x, double y) {
        MapPoint point = transform.toCanvas(x, y);
        return new MapPoint(
                Math.clamp(Math.floor(point.x()), 0, page.width() - 1),
                Math.clamp(Math.floor(point.y()), 0, page.height() - 1)
        );
    }

    void deleteSelection(MapPage page, Function<MapEditorAction, Boolean> commit, Runnable cleared) {
        // If both an element and a hotspot match, the element is removed; the selection is cleared
        // only if commit returns true.
        if (page == null || (selection.element(page) == null && selection.hotspot(page) == null)) return;
        MapEditorAction action = selection.element(page) != null
                ? new MapEditorAction.RemoveMapElement(page.id(), selection.id())
                : new MapEditorAction.RemoveMapHotspot(page.id(), selection.id());
        if (commit.apply(action)) {
            selection.id(null);
            cleared.run();
        }
    }

    void finishPolygon(MapPage page, Consumer<MapHotspot> open, Consumer<String> error) {
        // The same validation message covers a missing page and any failure to close the polygon.
        if (page == null || !finishPolygon()) {
            error.accept(Component.translatable("validation.veiled.cartography.polygon").getString());
            return;
        }
        // The new hotspot gets a random id, the page's display name, priority 0 and an action that
        // opens this page at a point inside the polygon; the vertices are copied before polygon is
        // cleared.
        open.accept(new MapHotspot(
                UUID.randomUUID().toString(), page.displayName(), List.copyOf(polygon), 0,
                new MapHotspotAction.OpenPage(page.id(), MapPolygons.interiorPoint(polygon))
        ));
        polygon.clear();
    }

    private MapEditorAction paintAction(MapPage page, List<PixelSpan> spans) {
        // Surface painting keeps each span's position and length but replaces its color with -1.
        if (tool == Tool.ERASER || paint.source() != CartographyPaintSource.SURFACE) {
            return new MapEditorAction.PaintMapPixels(page.id(), spans);
        }
        List<PixelSpan> coverage = spans.stream()
                .map(span -> new PixelSpan(span.x(), span.y(), span.length(), -1))
                .toList();
        return new MapEditorAction.PaintMapTerrain(page.id(), coverage);
    }

    /**
     * PAN has no branch of its own: begin sets dragStart and calls drag, which makes no change for
     * it.
     */
    enum Tool {SELECT, DRAW, ERASER, LINE, RECTANGLE, OUTLINE, FILL, TEXT, HOTSPOT, POLYGON, PAN}
}
