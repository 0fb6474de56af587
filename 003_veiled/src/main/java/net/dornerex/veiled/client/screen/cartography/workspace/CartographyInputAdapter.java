/*
 * Routes keyboard, mouse and scroll input for the cartography workspace to the page list, the
 * inspectors and the canvas tool controller. Each handler tries its targets in a fixed priority
 * order and stops at the first that consumes the event. The screen exposes its live page,
 * transform, layout, focus and commit hooks through Port, so the adapter reads and changes screen
 * state only through those calls. The adapter itself keeps just two flags: a pending
 * preview-position pick and an active pan. The drag and release handlers return null rather than
 * false when nothing here handled the event.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorJobs;
import net.dornerex.veiled.client.screen.cartography.support.CartographyReferenceMarker;
import net.dornerex.veiled.client.screen.cartography.support.CartographyWorkspaceLayout;
import net.dornerex.veiled.client.screen.cartography.viewer.CartographyViewSource;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageResolver;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLScancode;

final class CartographyInputAdapter {
    private final CartographyWorkspaceState workspace;
    private final Port port;
    private final MapCanvasToolController tools;
    private final CartographyPaintSettings paint;
    private final CartographyEditorJobs jobs;
    private final CartographyPageList pages;
    private final CartographyInspectorWidgets widgets;
    private final CartographyPageInspector pageInspector;
    private final CartographyRegionInspector regionInspector;
    private final CartographyProjectionInspector projectionInspector;
    private final CartographyElementInspector elementInspector;
    private final CartographySettingsInspector settingsInspector;
    /**
     * Set by selectPreviewPosition and cleared by openPreview or Escape; while set, a valid canvas
     * click goes to port.previewAt ahead of every other canvas target.
     */
    private boolean selectingPreviewPosition;
    /**
     * Set when a canvas click starts a pan; while true, drags move the transform instead of
     * reaching inspectors or tools, until a release or cancelCapture clears it.
     */
    private boolean panning;

    CartographyInputAdapter(
            CartographyWorkspaceState workspace, Port port, MapCanvasToolController tools,
            CartographyPaintSettings paint, CartographyEditorJobs jobs, CartographyPageList pages,
            CartographyInspectorWidgets widgets, CartographyPageInspector pageInspector,
            CartographyRegionInspector regionInspector, CartographyProjectionInspector projectionInspector,
            CartographyElementInspector elementInspector, CartographySettingsInspector settingsInspector) {
        this.workspace = workspace;
        this.port = port;
        this.tools = tools;
        this.paint = paint;
        this.jobs = jobs;
        this.pages = pages;
        this.widgets = widgets;
        this.pageInspector = pageInspector;
        this.regionInspector = regionInspector;
        this.projectionInspector = projectionInspector;
        this.elementInspector = elementInspector;
        this.settingsInspector = settingsInspector;
    }

    boolean selectingPreviewPosition() {
        return selectingPreviewPosition;
    }

    void selectPreviewPosition() {
        selectingPreviewPosition = true;
    }

    /**
     * Clears only the pan and leaves any pending preview-position pick armed.
     */
    void cancelCapture() {
        panning = false;
    }

    /**
     * Does nothing when there is no local player; otherwise previews from the player's coordinates
     * and yaw.
     */
    void openPreviewAtPlayer(Screen back) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            openPreview(new CartographyViewSource.WorldPosition(player.getX(), player.getY(), player.getZ(), player.getYRot()), back);
        }
    }

    void openPreview(CartographyViewSource.WorldPosition position, Screen back) {
        CartographyDefinition book = ClientMapEditorState.cartography();
        // The starting page is resolved from the world position, with the workspace's current page
        // passed in as well.
        String initialPage = MapPageResolver.resolveOnOpen(book, workspace.page(), position.x(), position.y(), position.z());
        // Cleared before the screen switch so the pick mode is not still armed when the workspace
        // is shown again.
        selectingPreviewPosition = false;
        Minecraft.getInstance().gui.setScreen(new MapViewerScreen(book, initialPage, position, back));
    }

    boolean keyPressed(KeyEvent event) {
        // Confirm in the focused brush field applies the diameter; this and the Escape check run
        // before the field-focus guard so both work while a field has focus.
        if (port.brushFocused() && event.isConfirmation()) {
            port.applyBrushDiameter();
            return true;
        }
        if (event.isEscape() && selectingPreviewPosition) {
            selectingPreviewPosition = false;
            port.setInspector(CartographyWorkspaceState.Inspector.SETTINGS);
            return true;
        }
        if (port.fieldFocused()) return false;
        if (event.key() == SDLScancode.SDL_SCANCODE_X) {
            paint.swap();
            port.refresh();
            return true;
        }
        if (event.hasControlDown()) {
            // Undo, or redo with shift held
            if (event.key() == SDLScancode.SDL_SCANCODE_Z) {
                // Ctrl+Z is consumed even when no undo or redo is possible or an edit is pending,
                // so it never reaches the tool shortcuts below.
                if (ClientMapEditorState.cartographyReady() && !CartographyEditClient.pending()) {
                    if (event.hasShiftDown() && ClientMapEditorState.view().cartography().canRedo()) {
                        port.commit(new MapEditorAction.RedoCartography());
                    } else if (!event.hasShiftDown() && ClientMapEditorState.view().cartography().canUndo()) {
                        port.commit(new MapEditorAction.UndoCartography());
                    }
                }
                return true;
            }
            // Ctrl+Y is a second redo binding under the same ready and not-pending conditions.
            if (event.key() == SDLScancode.SDL_SCANCODE_Y) {
                if (ClientMapEditorState.cartographyReady() && ClientMapEditorState.view().cartography().canRedo()
                        && !CartographyEditClient.pending()) port.commit(new MapEditorAction.RedoCartography());
                return true;
            }
        }
        // Escape is consumed only when there is something to abandon: calibration, the eyedropper,
        // or collected pixels or polygon points; otherwise it returns false.
        if (event.isEscape() && (projectionInspector.calibrating() || tools.eyedropper
                || !tools.pixels().isEmpty() || !tools.polygon.isEmpty())) {
            port.cancelGesture();
            projectionInspector.cancelCapture();
            tools.eyedropper = false;
            port.refresh();
            return true;
        }
        // Delete only acts when something is selected; otherwise the key goes on to the tool
        // shortcut lookup.
        if (event.key() == SDLScancode.SDL_SCANCODE_DELETE && tools.selection.id() != null) {
            port.deleteSelection();
            return true;
        }
        if (event.key() == SDLScancode.SDL_SCANCODE_I) {
            tools.eyedropper = true;
            return true;
        }
        MapCanvasToolController.Tool tool = tools.shortcut(event.key());
        if (tool != null) {
            // Any gesture in progress is cancelled before the switch so it is not carried into the
            // new tool.
            port.cancelGesture();
            tools.selectTool(tool);
            port.setInspector(CartographyWorkspaceState.Inspector.DRAWING);
            return true;
        }
        return false;
    }

    boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicking away from the brush field commits its diameter, and the click is still handled
        // normally below.
        if (port.brushFocused() && port.outsideBrush(event.x(), event.y())) port.applyBrushDiameter();
        // A left click that starts a page-list drag wins over every canvas target.
        if (event.button() == SDLMouse.SDL_BUTTON_LEFT && port.showPages() && pages.beginDrag(event.x(), event.y())) {
            return true;
        }
        MapPage page = port.page();
        MapCanvasTransform transform = port.transform();
        // Without a page or transform, or outside the canvas, the click is left to the caller.
        if (page == null || transform == null || !port.layout().canvas().contains(event.x(), event.y())) return false;
        port.clearFocus();
        // The middle button always pans; the pan tool pans with any button unless the regions
        // inspector, calibration or an arrival pick needs the click.
        if (event.button() == SDLMouse.SDL_BUTTON_MIDDLE
                || (tools.tool == MapCanvasToolController.Tool.PAN && port.inspector() != CartographyWorkspaceState.Inspector.REGIONS
                && !projectionInspector.calibrating() && !elementInspector.choosingArrival())) {
            panning = true;
            return true;
        }
        // While the state is not ready, an edit is pending or a fill runs, canvas clicks are
        // swallowed so nothing edits until the client is idle.
        if (!ClientMapEditorState.cartographyReady() || CartographyEditClient.pending() || tools.filling()) return true;
        if (event.button() == SDLMouse.SDL_BUTTON_LEFT
                && pageInspector.beginBounds(page, transform, event.x(), event.y())) return true;
        if (port.inspector() == CartographyWorkspaceState.Inspector.REGIONS
                && regionInspector.mouseClicked(port.source(), transform, event)) return true;
        // A button the active tool does not take is returned unhandled.
        if (!tools.acceptsButton(event.button())) return false;
        MapPoint raw = transform.toCanvas(event.x(), event.y());
        // Clicks outside the page area are consumed without effect
        if (raw.x() < 0.0 || raw.y() < 0.0 || raw.x() >= page.width() || raw.y() >= page.height()) return true;
        // The raw point serves only the bounds check; the point passed on is the one
        // MapCanvasToolController.point computes.
        MapPoint point = MapCanvasToolController.point(page, transform, event.x(), event.y());
        // A pending preview pick outranks arrival picking, reference markers, calibration and the
        // tools.
        if (selectingPreviewPosition) {
            port.previewAt(point);
            return true;
        }
        if (elementInspector.choosingArrival()) {
            elementInspector.arrivalPoint(point);
            port.refresh();
            return true;
        }
        if (settingsInspector.showReferences()) {
            // Markers are hit-tested in screen pixels within a radius of 9, and the first match
            // wins; a marker drawn at (100,100) opens for a click at (105,107), distance about
            // 8.6, but not at (106,108), distance 10.
            CartographyReferenceMarker reference = CartographyReferenceMarker.from(ClientMapEditorState.view()).stream()
                    .filter(marker -> {
                        MapPoint projected = page.projection().project(marker.position().x(), marker.position().y());
                        MapPoint screen = transform.toScreen(projected);
                        return Math.hypot(screen.x() - event.x(), screen.y() - event.y()) <= 9.0;
                    }).findFirst().orElse(null);
            if (reference != null) {
                port.openReference(reference);
                return true;
            }
        }
        // Calibration points are taken only while the projection inspector is shown, and go
        // through port.checked.
        if (port.inspector() == CartographyWorkspaceState.Inspector.PROJECTION && projectionInspector.calibrating()) {
            port.checked(() -> projectionInspector.calibrateAt(point));
            return true;
        }
        // A layer is editable only when it is shown and not locked; the same flags shape the
        // overlay page and the tool click.
        boolean labelsEnabled = !settingsInspector.lockLabels() && settingsInspector.showLabels();
        boolean linksEnabled = !settingsInspector.lockLinks() && settingsInspector.showLinks();
        // The callbacks let the tools commit, report errors and refresh, open the label inspector
        // at a new position, open a link on the current page, or switch to the label or drawing
        // inspector.
        tools.click(page, port.overlayPage(page, labelsEnabled, linksEnabled), point, event.x(), event.y(), transform.scale(), doubleClick, event.button(),
                labelsEnabled, linksEnabled, !settingsInspector.lockPaint() && settingsInspector.showPaint(), jobs, port::commit, port::error,
                port::refresh, port::checked,
                position -> {
                    elementInspector.labelPosition(position);
                    port.setInspector(CartographyWorkspaceState.Inspector.LABEL);
                },
                link -> elementInspector.openLink(port.page(), link),
                () -> port.setInspector(CartographyWorkspaceState.Inspector.LABEL),
                () -> port.setInspector(CartographyWorkspaceState.Inspector.DRAWING));
        // Any click that reaches the tools is consumed, whatever they did with it.
        return true;
    }

    // Returns null when the drag was not handled here
    Boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        MapCanvasTransform transform = port.transform();
        if (panning && transform != null) {
            // Panning replaces the transform with one shifted by the drag delta.
            port.transform(transform.pan(dx, dy));
            return true;
        }
        if (pageInspector.draggingBounds()) {
            pageInspector.dragBounds(transform, event.x(), event.y());
            return true;
        }
        // The region inspector's own result is returned, so it may be false instead of null.
        if (regionInspector.dragging()) return regionInspector.mouseDragged(port.source(), transform, event);
        // Tool drags need a ready, idle state, a page and transform, and no arrival pick; a tool
        // error cancels the gesture before the message is shown.
        if (ClientMapEditorState.cartographyReady() && !CartographyEditClient.pending() && transform != null
                && port.page() != null && !elementInspector.choosingArrival() && tools.dragInput(
                        port.page(), transform, event.x(), event.y(), message -> {
                            port.cancelGesture();
                            port.error(message);
                        })) return true;
        return null;
    }

    // Returns null when the release was not handled here
    Boolean mouseReleased(MouseButtonEvent event) {
        // A page-list drag end is checked before panning and the canvas.
        if (port.showPages() && pages.endDrag(event.x(), event.y())) return true;
        // Ending a pan consumes the release whatever the button.
        if (panning) {
            panning = false;
            return true;
        }
        MapCanvasTransform transform = port.transform();
        if (regionInspector.dragging()) return regionInspector.mouseReleased(port.source(), transform, event);
        if (pageInspector.draggingBounds()) {
            // A null proposal confirms nothing, but the release is still consumed.
            MapPageWindow proposed = pageInspector.finishBounds();
            if (proposed != null) {
                // The draft is updated before confirming, so the inspector keeps the proposed
                // window even if confirmation throws.
                pageInspector.updateWindowDraft(proposed);
                try {
                    port.confirmPageWindow(proposed, pageInspector.discardOutside());
                } catch (RuntimeException failure) {
                    port.error(failure.getMessage());
                    port.refresh();
                }
            }
            return true;
        }
        if (ClientMapEditorState.cartographyReady() && transform != null && port.page() != null
                && !elementInspector.choosingArrival()
                && tools.releaseInput(port.page(), transform, port.layout().canvas(), event.button(), event.x(), event.y(), port::commit, port::finishPolygon, message -> {
                    port.cancelGesture();
                    port.error(message);
                })) return true;
        return null;
    }

    boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        CartographyWorkspaceLayout layout = port.layout();
        if (layout.pages() != null && layout.pages().contains(x, y)) {
            // Scrolling up lowers the offset, floored at 0 and truncated to whole rows: offset 3
            // with vertical 1 gives 2, vertical -2 gives 5, and 0.5 gives no change.
            pages.offset = Math.max(0, pages.offset - (int) vertical);
            port.refresh();
            return true;
        }
        if (layout.inspector() != null && layout.inspector().contains(x, y)) {
            widgets.scroll(vertical);
            port.refresh();
            return true;
        }
        MapCanvasTransform transform = port.transform();
        if (transform == null || !layout.canvas().contains(x, y)) return false;
        // The factor is 1.15 to the power of the scroll amount, passed with the cursor position:
        // one notch up scales by 1.15, one down by about 0.87, two up by 1.3225.
        port.transform(transform.zoom(x, y, Math.pow(1.15, vertical)));
        return true;
    }

    /**
     * Hooks through which the adapter reads and changes workspace state it does not own.
     */
    interface Port {
        MapPage page();

        MapPage source();

        MapCanvasTransform transform();

        void transform(MapCanvasTransform transform);

        CartographyWorkspaceLayout layout();

        CartographyWorkspaceState.Inspector inspector();

        boolean showPages();

        boolean brushFocused();

        boolean fieldFocused();

        boolean outsideBrush(double x, double y);

        void clearFocus();

        void applyBrushDiameter();

        void setInspector(CartographyWorkspaceState.Inspector inspector);

        void refresh();

        void cancelGesture();

        void deleteSelection();

        void checked(Runnable action);

        boolean commit(MapEditorAction action);

        void error(String message);

        void previewAt(MapPoint point);

        void openReference(CartographyReferenceMarker reference);

        void confirmPageWindow(MapPageWindow proposed, boolean discardOutside);

        void finishPolygon();

        MapPage overlayPage(MapPage page, boolean labels, boolean links);
    }
}
