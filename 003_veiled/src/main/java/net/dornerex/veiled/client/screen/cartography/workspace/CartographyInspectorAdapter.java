/*
 * Builds the inspector context objects for the cartography editor (page, element, projection,
 * region and drawing) and routes every call they receive to one of a few places: the Port
 * callbacks, the shared form host, the geometry preview controller, the canvas tool controller,
 * the paint settings, or the static client editor state. Each factory call returns a fresh
 * inner-class instance that holds no fields of its own, so every context reads and writes the same
 * adapter-owned state. InspectorUi supplies the widget, command and lookup methods that all
 * families share. Player-based queries read the client player on every call and fall back to zero
 * or null when there is none.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.ClientWorldBrushState;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

/** Exposes the workspace as domain-specific inspector contexts. */
final class CartographyInspectorAdapter {
    /**
     * Used only to read the current revisions for cartographyRevision.
     */
    private final CartographyWorkspaceState workspace;
    /**
     * Receives most calls from the contexts.
     */
    private final Port port;
    private final CartographyInspectorFormHost formHost;
    private final CartographyGeometryPreviewController geometryPreview;
    private final MapCanvasToolController tools;
    private final CartographyPaintSettings paint;
    /**
     * Captured once at construction; player and gui are read from it on each call rather than
     * cached, so values follow the live client.
     */
    private final Minecraft minecraft = Minecraft.getInstance();

    CartographyInspectorAdapter(CartographyWorkspaceState workspace, Port port, CartographyInspectorFormHost formHost,
            CartographyGeometryPreviewController geometryPreview, MapCanvasToolController tools,
            CartographyPaintSettings paint) {
        this.workspace = workspace; this.port = port; this.formHost = formHost;
        this.geometryPreview = geometryPreview; this.tools = tools; this.paint = paint;
    }

    /**
     * Returns a new instance on every call. Because instances hold no state, two instances answer
     * identically and can be created or discarded freely.
     */
    CartographyInspectorAdapter.PageInspectorUi pageUi() {
        return new PageInspectorUi();
    }

    /**
     * The element context extends the page context, so it also satisfies the page, settings and
     * world-brush contexts.
     */
    CartographyInspectorAdapter.ElementInspectorUi elementUi() {
        return new ElementInspectorUi();
    }

    /**
     * Like the other factories, this allocates a new stateless wrapper over the shared fields.
     */
    CartographyInspectorAdapter.ProjectionUi projectionUi() {
        return new ProjectionUi();
    }
    CartographyInspectorAdapter.RegionUi regionUi() {
        return new RegionUi();
    }
    CartographyInspectorAdapter.DrawingUi drawingUi() {
        return new DrawingUi();
    }
    /** Methods used by more than one inspector family are contributed once to every adapter. */
    private abstract class InspectorUi implements InspectorWidgets, InspectorCommands {
        @Override public final void caption(String text) { port.caption(text); }
        @Override public final void action(String key, Runnable callback) { port.action(key, callback); }
        @Override public final void actionLiteral(String text, Runnable callback) { port.actionLiteral(text, callback); }
        @Override public final void checked(Runnable callback) { port.checked(callback); }
        @Override public final void rebuild() { port.rebuild(); }
        @Override public final CartographyInspectorFields fields() { return formHost.fields(); }
        @Override public final boolean submitAction(MapEditorAction action) { return port.submitAction(action); }
        @Override public final void confirmAction(String key, MapEditorAction action) { port.confirmAction(key, action); }

        public final MapPage page() { return port.page(); }
        /**
         * Reads the definition from static client state on each call, so a replacement of the
         * definition is visible at once.
         */
        public final CartographyDefinition definition() { return ClientMapEditorState.cartography(); }
        /**
         * Returns -1L when the workspace has no revisions object; otherwise it returns the
         * cartography component of those revisions.
         */
        public final long cartographyRevision() {
            CartographyWorkspaceState.Revisions revisions = workspace.revisions();
            return revisions == null ? -1L : revisions.cartography();
        }
        /**
         * Returns null rather than a zero position when no client player exists, unlike the page
         * and region queries that fall back to 0.
         */
        public final WorldXZ playerWorld() { return minecraft.player == null ? null
                : new WorldXZ(minecraft.player.getX(), minecraft.player.getZ()); }
    }

    class PageInspectorUi extends InspectorUi implements PageInspectorContext, SettingsInspectorContext, WorldBrushInspectorContext {
        @Override public EditBox localField(String key, String initial, int maxLength, java.util.function.Predicate<String> validator) { return port.localField(key, initial, maxLength, validator); }
        /**
         * The "new_page" key never reaches port.value. It answers "true" while the port reports
         * page creation and null otherwise, not "false". Every other key goes to the port
         * unchanged.
         */
        @Override public String value(String key) { return key.equals("new_page") ? port.creatingPage() ? "true" : null : port.value(key); }
        @Override public int number(String key) { return port.number(key); }
        /**
         * Same path as submitAction; both return the port's result.
         */
        @Override public boolean submit(MapEditorAction action) { return port.submitAction(action); }
        public boolean formDirty(CartographyEditorForms.FormKey key) { return formHost.forms().dirty(key); }
        /**
         * A key with no draft counts as not pending, so a null draft never throws here.
         */
        public boolean formPending(CartographyEditorForms.FormKey key) { CartographyEditorForms.FormDraft draft = formHost.forms().draft(key); return draft != null && draft.pending(); }
        public void discardForm(CartographyEditorForms.FormKey key) { formHost.forms().discard(key); }
        public void confirmDiscard(Runnable confirmed) { port.confirmDiscard(confirmed); }
        /**
         * Resize and page-window confirmations go through the geometry preview controller, not the
         * port, so it can show the result before anything is applied.
         */
        @Override public void confirmResize(MapEditorAction.SetPageDimensions.Mode mode, CartographyInspectorFields.Binding form) {
            geometryPreview.confirmResize(mode, form);
        }
        @Override public void confirmPageWindow(MapPageWindow window, boolean discardOutside, CartographyInspectorFields.Binding form) {
            geometryPreview.confirmPageWindow(window, discardOutside, form);
        }
        @Override public void removePage(MapPage page) { port.removePage(page); }
        @Override public boolean hasIncomingLinks(String pageId) { return port.hasIncomingLinks(pageId); }
        @Override public void inspectIncomingLinks(MapPage page) { port.inspectIncomingLinks(page); }
        @Override public void startRedirect(MapPage page) { port.startRedirect(page); }
        @Override public void startCopy() { port.startCopy(); }
        /**
         * Uses List.indexOf on the current definition's pages, so the result is -1 when the page
         * is not in that list.
         */
        @Override public int pageIndex(MapPage page) { return definition().pages().indexOf(page); }
        /**
         * With no player the text is Double.toString(0), which is "0.0". With a player at x = 12.5
         * it is "12.5".
         */
        @Override public String playerX() { return Double.toString(minecraft.player == null ? 0 : minecraft.player.getX()); }
        @Override public String playerZ() { return Double.toString(minecraft.player == null ? 0 : minecraft.player.getZ()); }
        @Override public void setNewPageId(String pageId) { port.setNewPageId(pageId); }
        @Override public CartographyPaintSettings paintSettings() { return paint; }
        @Override public String brushDiameter() { return port.brushDiameter(); }
        /**
         * Block Y comes from the block position, so a player at y = 64.9 gives 64. With no player
         * it gives 0.
         */
        @Override public int playerBlockY() { return minecraft.player == null ? 0 : minecraft.player.blockPosition().getY(); }
        /**
         * Reads global client state, so a brush started elsewhere also counts as active here.
         */
        @Override public boolean worldBrushActive() { return ClientWorldBrushState.get() != null; }
        @Override public void startWorldBrush(MapEditorAction action) { port.startWorldBrush(action); }
        @Override public void openBrushColor(CartographyPaintSettings.Slot slot) { port.openColorPicker(slot); }
        /**
         * Only clears the selection id. It does not rebuild the inspector.
         */
        @Override public void clearSelection() { tools.selection.id(null); }
        @Override public void cancelGesture() { port.cancelGesture(); }
        @Override public void openLinkGraph() { port.openLinkGraph(); }
        /**
         * Returns an empty list when no editor view has been received, so callers can iterate
         * without a null check.
         */
        @Override public List<MapEditorIssueView> issues() { MapEditorView view = ClientMapEditorState.view(); return view == null ? List.of() : view.issues(); }
        @Override public void focusIssue(MapEditorIssueView issue) { port.focusIssue(issue); }
        @Override public void previewAtPlayer() { port.previewAtPlayer(); }
        @Override public void selectPreviewPosition() { port.selectPreviewPosition(); }
    }
    /**
     * Reuses the page context's fields and form access and adds the methods for the selected
     * element.
     */
    final class ElementInspectorUi extends PageInspectorUi implements CartographyElementInspector.Ui {
        /**
         * The selected element is looked up against the port's current page on each call, so
         * changing pages changes the result.
         */
        @Override public MapElement selectedElement() { return tools.selection.element(port.page()); }
        @Override public CartographyEditorForms.FormDraft formDraft(CartographyEditorForms.FormKey key) { return formHost.forms().draft(key); }
        /**
         * This picker reports its color through the callback. The slot-based picker used by the
         * page and drawing contexts takes a paint slot instead.
         */
        @Override public void openColorPicker(int initialColor, java.util.function.IntConsumer onApply) { port.openElementColorPicker(initialColor, onApply); }
        @Override public void deleteSelection() { port.deleteSelection(); }
        @Override public boolean selectionRevisionCurrent() { return port.selectionRevisionCurrent(); }
        @Override public void openLinkInspector() { port.openLinkInspector(); }
        @Override public void chooseLinkDestination() { port.chooseLinkDestination(); }
        @Override public void useLabelInspector() { port.useLabelInspector(); }
        @Override public void useDrawingInspector() { port.useDrawingInspector(); }
        @Override public boolean isEditingLabel(String elementId) { return port.isEditingLabel(elementId); }
        @Override public boolean isEditingLink(String hotspotId) { return port.isEditingLink(hotspotId); }
    }
    final class ProjectionUi extends InspectorUi implements ProjectionInspectorContext {
        @Override public void centerCanvas(MapPoint point) { port.centerCanvas(point); }
        /**
         * Closing the current screen returns control to the game world.
         */
        @Override public void leaveEditorForCalibration() { minecraft.gui.setScreen(null); }
    }

    final class RegionUi extends InspectorUi implements RegionInspectorContext {
        /**
         * RegionUi does not extend PageInspectorUi, so it repeats the same block-Y fallback rather
         * than inheriting it.
         */
        @Override public int playerBlockY() { return minecraft.player == null ? 0 : minecraft.player.blockPosition().getY(); }
        @Override public double playerY() { return minecraft.player == null ? 0 : minecraft.player.getY(); }
        @Override public boolean arrivalSelecting() { return port.arrivalSelecting(); }
        /**
         * A capture counts as pending while static client state holds a captured region id.
         * Submission status comes from the port instead.
         */
        @Override public boolean capturePending() { return ClientMapEditorState.capturedRegionId() != null; }
        @Override public boolean captureSubmissionPending() { return port.captureSubmissionPending(); }
        @Override public String capturedRegionName() { return ClientMapEditorState.capturedRegionName(); }
        @Override public int capturedRegionPriority() { return ClientMapEditorState.capturedRegionPriority(); }
        @Override public void captureSecondCorner() { port.captureRegion(); }
        @Override public void beginCapture(String id, int priority, String name) { port.beginCapture(id, priority, name); }
        /**
         * Same effect as leaveEditorForCalibration: the screen is set to null.
         */
        @Override public void leaveEditor() { minecraft.gui.setScreen(null); }
        /**
         * The captured id, name and priority are cleared before the rebuild, so the rebuilt
         * inspector no longer sees a pending capture.
         */
        @Override public void cancelCapture() { ClientMapEditorState.capturedRegion(null, null, 0); port.rebuild(); }
    }

    final class DrawingUi extends InspectorUi implements DrawingInspectorContext {
        @Override public CartographyPaintSettings paint() { return paint; }
        /**
         * Locale.ROOT keeps the lowercase name independent of the default locale; for example
         * POLYGON becomes "polygon".
         */
        @Override public String toolName() { return tools.tool.name().toLowerCase(Locale.ROOT); }
        @Override public boolean gridVisible() { return port.gridVisible(); }
        @Override public void toggleGrid() { port.toggleGrid(); }
        @Override public void openColorPicker(CartographyPaintSettings.Slot slot) { port.openColorPicker(slot); }
        @Override public void colorSlot(CartographyPaintSettings.Slot slot, int color) { port.colorSlot(slot, color); }
        @Override public void assignPalette(String name, int color, CartographyPaintSettings.Slot slot) { port.assignPalette(name, color, slot); }
        @Override public void setEyedropper() { port.setEyedropper(); }
        /**
         * Writes the paint settings directly rather than through the port, so no rebuild is
         * requested here.
         */
        @Override public void setPaintSource(CartographyPaintSource source) { paint.setSource(source); }
        @Override public void addGridOpacity() { port.addGridOpacity(); }
        @Override public void finishPolygon() { port.finishPolygon(); }
        /**
         * The gesture is cancelled first and the rebuild follows, so the rebuilt inspector
         * reflects the cancelled state.
         */
        @Override public void cancelPolygon() { port.cancelGesture(); port.rebuild(); }
        /**
         * True only while the polygon tool is selected and it has collected points. After
         * switching tools this reports false even if points remain.
         */
        @Override public boolean polygonPending() { return tools.tool == MapCanvasToolController.Tool.POLYGON && !tools.polygon.isEmpty(); }
        /**
         * Reads the palette from the static definition on each call, the same source that
         * definition() uses.
         */
        @Override public Map<String, Integer> palette() { return ClientMapEditorState.cartography().palette(); }
        @Override public boolean paletteVisible() { return port.paletteVisible(); }
        @Override public void setPaletteVisible(boolean visible) { port.setPaletteVisible(visible); }
    }

    /** Operations the inspector contexts delegate to. */
    interface Port {
        void caption(String translationKey);
        void action(String translationKey, Runnable callback);
        void actionLiteral(String text, Runnable callback);
        void checked(Runnable callback);
        void rebuild();
        boolean submitAction(MapEditorAction action);
        void confirmAction(String translationKey, MapEditorAction action);
        EditBox localField(String key, String initial, int maxLength, java.util.function.Predicate<String> validator);
        MapPage page();
        String value(String key);
        int number(String key);
        boolean creatingPage();
        void confirmDiscard(Runnable confirmed);
        void removePage(MapPage page);
        boolean hasIncomingLinks(String pageId);
        void inspectIncomingLinks(MapPage page);
        void startRedirect(MapPage page);
        void startCopy();
        void setNewPageId(String pageId);
        String brushDiameter();
        void startWorldBrush(MapEditorAction action);
        /**
         * Opens the picker for a paint slot, used by both the world-brush and drawing inspectors.
         */
        void openColorPicker(CartographyPaintSettings.Slot slot);
        void cancelGesture();
        void openLinkGraph();
        void focusIssue(MapEditorIssueView issue);
        void previewAtPlayer();
        void selectPreviewPosition();
        /**
         * The chosen color is delivered to onApply.
         */
        void openElementColorPicker(int initialColor, java.util.function.IntConsumer onApply);
        void deleteSelection();
        boolean selectionRevisionCurrent();
        void openLinkInspector();
        void chooseLinkDestination();
        void useLabelInspector();
        void useDrawingInspector();
        boolean isEditingLabel(String elementId);
        boolean isEditingLink(String hotspotId);
        void centerCanvas(MapPoint point);
        boolean arrivalSelecting();
        boolean captureSubmissionPending();
        /**
         * Called by RegionUi.captureSecondCorner.
         */
        void captureRegion();
        void beginCapture(String id, int priority, String name);
        boolean gridVisible();
        void toggleGrid();
        void colorSlot(CartographyPaintSettings.Slot slot, int color);
        void assignPalette(String name, int color, CartographyPaintSettings.Slot slot);
        void setEyedropper();
        void addGridOpacity();
        /**
         * Called by DrawingUi.finishPolygon, which adds no rebuild of its own.
         */
        void finishPolygon();
        boolean paletteVisible();
        void setPaletteVisible(boolean visible);
    }
}
