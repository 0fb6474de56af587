/*
 * Runs the cartography canvas editor screen. It builds the paint settings, tools, background jobs,
 * geometry preview, inspectors, input adapter and gesture controller, and connects them through
 * callbacks back into this screen. `init` lays out the viewport, toolbar and the active inspector
 * tab. `tick` polls the shared `ClientMapEditorState`, submission tickets and the world brush. It
 * sets the `rebuildPages` flag and rebuilds the widgets at most once per tick. Input events go to
 * the input adapter before the base screen, and rendering passes a `Frame` snapshot to the
 * workspace renderer.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.ClientWorldBrushState;
import net.dornerex.veiled.client.editor.cartography.CartographyFocus;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyColorButton;
import net.dornerex.veiled.client.screen.cartography.support.CartographyDocumentSize;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorJobs;
import net.dornerex.veiled.client.screen.cartography.support.CartographyGridOpacitySlider;
import net.dornerex.veiled.client.screen.cartography.support.CartographyHeaderActionsScreen;
import net.dornerex.veiled.client.screen.cartography.support.CartographyLinksScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.CartographyViewSource;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageResolver;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.persistence.MapStorageException;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.network.ActionFailureProjector;
import net.dornerex.veiled.network.payload.cartography.WorldBrushStatePayload;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Holds the transient editor state: the `error` text, pending focus and capture tickets, and the
 * last seen status, revision and brush. The document itself lives in the static
 * `ClientMapEditorState`.
 */
public final class MapCanvasEditorScreen extends CartographyEditorPanel {
    /**
     * Shared by the tool controller, the inspectors and the renderer, so colour and diameter
     * changes made anywhere are seen everywhere.
     */
    private final CartographyPaintSettings paint = new CartographyPaintSettings();
    private final MapCanvasToolController tools = new MapCanvasToolController(paint);
    /**
     * Background work bound to the client instance. `onClose` and a session change only cancel it,
     * while `dispose` closes it for good.
     */
    private final CartographyEditorJobs jobs = new CartographyEditorJobs(Minecraft.getInstance());
    /**
     * Receives the current source page lazily, reports failures by overwriting `error`, and asks
     * for a widget rebuild when its state changes.
     */
    private final CartographyGeometryPreviewController geometryPreview = new CartographyGeometryPreviewController(
            jobs, this, this::source, message -> error = message, this::refreshWidgets);
    private final CartographyCanvasRenderer canvasRenderer = new CartographyCanvasRenderer();
    private final CartographyPageList pages = new CartographyPageList();
    private final CartographyViewport viewport = new CartographyViewport();
    /**
     * `configured` is copied from the view in `init` and compared in `tick`. `rebuildPages` is a
     * deferred request that is consumed once at the end of `tick`.
     */
    private boolean configured, rebuildPages;
    /**
     * Last observed cartography status. Any change triggers a rebuild in `tick`.
     */
    private ClientMapEditorState.CartographyStatus seenStatus;
    /**
     * Starts at -1, so the first revision observed in `tick` differs and triggers a reconcile,
     * unless that revision is itself -1.
     */
    private long seenRevision = -1L;
    /**
     * Ticket of the submitted second-corner capture. While it is non-null `captureRegion` submits
     * nothing, and `tick` polls it until it is accepted or rejected.
     */
    private CartographyEditClient.SubmissionTicket pendingSecondCapture;
    /**
     * The field lambda reads `this.inspectorWidgets` only when called. This matters because that
     * field is assigned on the next declaration and is still null while this one is built.
     */
    private final CartographyInspectorFormHost formHost = new CartographyInspectorFormHost(
        (draft, key, initial, limit, valid) -> this.inspectorWidgets.addInspectorField(draft, key, initial, limit, valid),
        this::submitTracked,
        this::setInspectorError,
            this::refreshWidgets);
    /**
     * Adds each inspector row through the screen, so the rows are discarded and recreated on every
     * `rebuildWidgets`.
     */
    private final CartographyInspectorWidgets inspectorWidgets = new CartographyInspectorWidgets(formHost, this::addRenderableWidget);
    /**
     * Most inspector dependencies are passed as suppliers such as `() -> this.elementInspector`,
     * because those fields are declared further down and are still null when this adapter is
     * constructed.
     */
    private final CartographyInspectorAdapter inspectorHost =
            new CartographyInspectorAdapter(ClientMapEditorState.cartographyWorkspace(),
                    new CartographyInspectorPort(inspectorWidgets, viewport, tools, () -> this.elementInspector,
                            ClientMapEditorState.cartographyWorkspace(), () -> this.inspectorController, () -> this.pageRemoval,
                            () -> this.gesture, () -> this.input, this::refreshWidgets, new CartographyInspectorPort.Commands(
                            this::checked, this::refreshWidgets, this::submitAction, this::confirm,
                            this::value, this::number,
                            confirmed -> minecraft.gui.setScreen(new ConfirmScreen(yes -> {
                                // The discard runs only when the player confirms. Both answers
                                // then return to this screen.
                                if (yes) confirmed.run();
                                minecraft.gui.setScreen(this);
                            }, Component.translatable("screen.veiled.cartography.local_drafts"),
                            Component.translatable("screen.veiled.cartography.discard_draft_confirm")) {
                                // Keeps the game running behind the confirmation dialog.
                                @Override public boolean isPauseScreen() { return false; }
                            }),
                            () -> this.brushDiameterBox == null ? Integer.toString(paint.diameter())
                                    : this.brushDiameterBox.getValue(),
                            action -> { if (commit(action)) { acceptingWorldBrush = false; returnTo(null); minecraft.gui.setScreen(null); } },
                            this::openColorPicker,
                            () -> minecraft.gui.setScreen(new CartographyLinksScreen(this, (pageId, hotspotId) -> ClientMapEditorState.cartographyFocus().direct(ClientMapEditorState.view(), new CartographyIssueTarget(pageId, hotspotId == null ? "" : hotspotId, hotspotId == null ? "page" : "hotspots")))),
                            this::focusIssue,
                            () -> this.input.openPreviewAtPlayer(this),
                            (color, onApply) -> minecraft.gui.setScreen(new MapColorPickerScreen(this, color, onApply)),
                            this::deleteSelection, () -> pendingSecondCapture != null, this::captureRegion,
                            (id, priority, name) -> { ClientMapEditorState.capturedRegion(id, source().id(), priority); ClientMapEditorState.capturedRegionName(name);
                                // The corner is taken from the player's block position, and is
                                // skipped when no player exists.
                                if (minecraft.player != null) ClientMapEditorState.capturedRegionCorner(minecraft.player.blockPosition());
                                    // Resets the inspector scroll and closes the screen so the
                                    // player can walk to the region.
                                    inspectorWidgets.resetScroll(); minecraft.gui.setScreen(null); },
                            (slot, color) -> { var bounds = viewport.layout.inspector(); int y = inspectorWidgets.row();
                                var label = Component.translatable(slot == CartographyPaintSettings.Slot.PRIMARY
                                    ? "screen.veiled.cartography.primary_color" : "screen.veiled.cartography.secondary_color");
                                inspectorWidgets.addRow(new CartographyColorButton(
                                    bounds.left() + 6, y, bounds.width() - 12, color, label,
                                    () -> openColorPicker(slot))); },
                            this::assignPalette,
                            () -> { var bounds = viewport.layout.inspector();
                                // The slider writes straight into `viewport.gridOpacity`, which
                                // the render frame reads on the next draw.
                                inspectorWidgets.addRow(new CartographyGridOpacitySlider(
                                    bounds.left() + 6, inspectorWidgets.row(),
                                    bounds.width() - 12, 20, viewport.gridOpacity,
                                    value -> viewport.gridOpacity = value)); },
                            this::finishPolygon)),
                    formHost, geometryPreview, tools, paint);
    /**
     * These three inspectors share the page-level port of the adapter.
     */
    private final CartographyPageInspector pageInspector = new CartographyPageInspector(inspectorHost.pageUi());
    private final CartographyWorldBrushInspector worldBrushInspector = new CartographyWorldBrushInspector(inspectorHost.pageUi());
    private final CartographySettingsInspector settingsInspector = new CartographySettingsInspector(inspectorHost.pageUi());
    private final CartographyElementInspector elementInspector = new CartographyElementInspector(inspectorHost.elementUi());
    private final CartographyProjectionInspector projectionInspector = new CartographyProjectionInspector(inspectorHost.projectionUi());
    private final CartographyRegionInspector regionInspector = new CartographyRegionInspector(inspectorHost.regionUi());
    private final CartographyDrawingInspector drawingInspector = new CartographyDrawingInspector(inspectorHost.drawingUi());
    /**
     * Routes keyboard and mouse input. Its commands call back into this screen for commits,
     * errors, previews and polygon completion.
     */
    private final CartographyInputAdapter input = new CartographyInputAdapter(ClientMapEditorState.cartographyWorkspace(),
        new CartographyEditorInputPort(viewport, elementInspector, () -> this.inspectorController, () -> this.gesture,
            () -> this.brushDiameterBox, () -> getFocused(),
        new CartographyEditorInputPort.Commands(() -> setFocused(null), this::applyBrushDiameter,
            this::refreshWidgets, this::deleteSelection, this::checked, this::commit,
            message -> error = message, point -> { var world = page().projection().unproject(point);
            // Turns a canvas point into world X and Z through the page projection. It uses the
            // player's height and yaw, or 0 for both when there is no player.
            this.input.openPreview(new CartographyViewSource.WorldPosition(
                world.x(), minecraft.player == null ? 0 : minecraft.player.getY(), world.z(),
                minecraft.player == null ? 0 : minecraft.player.getYRot()), this); },
            marker -> { ClientMapEditorState.select(marker.target());
                // Selecting a marker stores its target in the shared state and switches to the
                // panel screen that state provides.
                minecraft.gui.setScreen(ClientMapEditorState.panel()); }, this::confirmPageWindow, this::finishPolygon,
            (page, labels, links) -> overlayPage(page, true, labels, links))),
            tools, paint, jobs, pages, inspectorWidgets, pageInspector, regionInspector, projectionInspector, elementInspector,
        settingsInspector);
    /**
     * Reads the input adapter through a supplier because `input` is assigned before this field and
     * is not available to it during its own construction.
     */
    private final CartographyGestureController gesture = new CartographyGestureController(geometryPreview, tools, jobs, () -> input, regionInspector);
    /**
     * The navigation clears `error` by setting it to the empty string, which the render frame
     * treats as no message.
     */
    private final CartographyInspectorController inspectorController = new CartographyInspectorController(
            this::source, formHost, tools, elementInspector, regionInspector, projectionInspector,
            new CartographyInspectorNavigation(ClientMapEditorState.cartographyWorkspace(),
                    inspectorWidgets, gesture, () -> this.pageRemoval, () -> error = "", this::refreshWidgets, this::syncTransform,
                    viewport::center, this::commit, this::confirm));

    private final CartographyWorkspaceRenderer workspaceRenderer = new CartographyWorkspaceRenderer(
        canvasRenderer, pages, inspectorWidgets, tools, paint, settingsInspector, pageInspector, elementInspector,
        regionInspector, projectionInspector);
    /**
     * World position to centre on. It is set by `focusWorldTarget` and consumed once in the next
     * `init`.
     */
    private WorldXZ pendingWorldFocus;
    /**
     * Message shown in the render frame. Callbacks and `checked` overwrite it, and an empty string
     * means no message.
     */
    private String error = "";
    /**
     * Adapts this screen to the toolbar. Every call is forwarded to the matching screen member.
     */
    private final CartographyCanvasToolbar toolbar = new CartographyCanvasToolbar(new CartographyCanvasToolbar.Port() {
        @Override
        public <T extends AbstractWidget> T add(T widget) {
            return MapCanvasEditorScreen.this.addRenderableWidget(widget);
        }

        @Override
        public Font font() {
            return MapCanvasEditorScreen.this.font;
        }

        @Override
        public void close() {
            MapCanvasEditorScreen.this.onClose();
        }

        @Override
        public void commit(MapEditorAction action) {
            MapCanvasEditorScreen.this.commit(action);
        }

        @Override
        public void save(MapEditorAction action) {
            MapCanvasEditorScreen.this.save(action);
        }

        @Override
        public void fit() {
            // Fitting needs a page, because `fit()` reads its width and height.
            if (MapCanvasEditorScreen.this.page() != null) {
                MapCanvasEditorScreen.this.viewport.transform = MapCanvasEditorScreen.this.fit();
            }
        }

        @Override
        public void more() {
            MapCanvasEditorScreen.this.openHeaderActions();
        }

        @Override
        public void drafts() {
            MapCanvasEditorScreen.this.openLocalDrafts();
        }

        @Override
        public boolean sizeFailed() {
            return MapCanvasEditorScreen.this.documentSize.failed();
        }

        @Override
        public void retrySize() {
            MapCanvasEditorScreen.this.documentSize.retry();
            MapCanvasEditorScreen.this.refreshWidgets();
        }

        @Override
        public MapCanvasToolController.Tool selectedTool() {
            return MapCanvasEditorScreen.this.tools.tool;
        }

        @Override
        public void selectTool(MapCanvasToolController.Tool tool) {
            // Cancels any gesture in progress before switching tools, then shows the drawing
            // inspector for the new tool.
            MapCanvasEditorScreen.this.gesture.cancel();
            MapCanvasEditorScreen.this.tools.selectTool(tool);
            MapCanvasEditorScreen.this.inspectorController.setInspector(CartographyWorkspaceState.Inspector.DRAWING);
        }

        @Override
        public void brushDiameter(int x) {
            MapCanvasEditorScreen.this.addBrushDiameterControl(x);
        }

        @Override
        public boolean showPages() {
            return MapCanvasEditorScreen.this.inspectorController.showingPages();
        }

        @Override
        public boolean showInspector() {
            return MapCanvasEditorScreen.this.inspectorController.showingInspector();
        }

        @Override
        public CartographyWorkspaceState.Inspector inspector() {
            return MapCanvasEditorScreen.this.inspectorController.inspector();
        }

        @Override
        public void pages() {
            // The page panel changes the layout, so the widgets are rebuilt to rerun `init` and
            // `viewport.resize`.
            MapCanvasEditorScreen.this.inspectorController.showPages();
            MapCanvasEditorScreen.this.refreshWidgets();
        }

        @Override
        public void inspector(CartographyWorkspaceState.Inspector tab) {
            MapCanvasEditorScreen.this.inspectorController.setInspector(tab);
        }

        @Override
        public CartographyPageList pageList() {
            return MapCanvasEditorScreen.this.pages;
        }

        @Override
        public UiRect pageBounds() {
            return MapCanvasEditorScreen.this.viewport.layout.pages();
        }

        @Override
        public MapPage source() {
            return MapCanvasEditorScreen.this.source();
        }

        @Override
        public boolean choosingDestination() {
            return MapCanvasEditorScreen.this.elementInspector.choosingDestination();
        }

        @Override
        public String destinationPageId() {
            return MapCanvasEditorScreen.this.elementInspector.destinationPageId();
        }

        @Override
        public boolean choosingCopy() {
            return MapCanvasEditorScreen.this.inspectorController.choosingCopy();
        }

        @Override
        public boolean choosingRedirect() {
            return MapCanvasEditorScreen.this.inspectorController.choosingRedirect();
        }

        @Override
        public String deletingPageId() {
            return MapCanvasEditorScreen.this.inspectorController.deletingPageId();
        }

        @Override
        public void choosePage(String id) {
            MapCanvasEditorScreen.this.inspectorController.choosePage(id);
        }

        @Override
        public void rebuildPages() {
            // Only sets the flag. The rebuild happens at the end of the next `tick`.
            MapCanvasEditorScreen.this.rebuildPages = true;
        }

        @Override
        public void newPage() {
            MapCanvasEditorScreen.this.inspectorController.newPage();
        }
    });
    /**
     * Null until the toolbar adds the control, and reset to null at the start of every `init`.
     */
    private EditBox brushDiameterBox;
    /**
     * Compared by reference, so only a new brush state object counts as a change.
     */
    private WorldBrushStatePayload seenBrush;
    /**
     * True once a `FINISH` command has been submitted for the current brush, so `tick` does not
     * resubmit it each tick. It is cleared when the brush disappears or when an inspector commit
     * closes the screen.
     */
    private boolean acceptingWorldBrush;
    /**
     * A failure sets `error`, and a completed size update asks for a page rebuild.
     */
    private final CartographyDocumentSize documentSize = new CartographyDocumentSize(jobs, message -> error = message,
            () -> rebuildPages = true);
/**
 * Queues the issue on the shared focus state. `tick` later takes it and moves the inspector to it.
 */
public void focusIssue(MapEditorIssueView issue) { ClientMapEditorState.cartographyFocus().issue(ClientMapEditorState.view(), issue); }
    /**
     * Looks up the region for an editor target and picks the page to open from the region's X, Y
     * and Z. It then shows the drawing and page panels. The canvas is centred on the region only
     * when `init` next runs, through `pendingWorldFocus`.
     */
    public void focusWorldTarget(EditorTarget target) {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null || !ClientMapEditorState.cartographyReady()) return;
        MapEditorRegionView region = CartographyFocus.worldTarget(view, target);
        if (region == null) return;
        pendingWorldFocus = new WorldXZ(region.x(), region.z());
        ClientMapEditorState.cartographyPage(MapPageResolver.resolveOnOpen(
            ClientMapEditorState.cartography(), ClientMapEditorState.cartographyPage(), region.x(), region.y(), region.z()));
        inspectorController.showDrawingAndPages();
    }
    /**
     * Matches the base panel type, so any cartography editor panel counts, not only this class.
     */
    public static boolean isCartographyEditor(Screen screen) { return screen instanceof CartographyEditorPanel; }

    public MapCanvasEditorScreen() {
        this(null);
    }

    /**
     * When a region capture is in progress, the screen reopens on the captured page with the
     * captured region inspector.
     */
    public MapCanvasEditorScreen(Screen back) {
        super("screen.veiled.cartography.title", back);
        if (ClientMapEditorState.capturedRegionId() != null) {
            ClientMapEditorState.cartographyPage(ClientMapEditorState.capturedRegionPage());
            inspectorController.openCapturedRegion();
        }
    }

    /**
     * Returns to the captured region's page and resumes the capture in both the region inspector
     * and the inspector controller.
     */
    public void resumeRegionCapture(){ClientMapEditorState.cartographyPage(ClientMapEditorState.capturedRegionPage());
        regionInspector.resumeCapture(ClientMapEditorState.capturedRegionId());
        inspectorController.resumeRegionCapture();
    }

    /**
     * The page currently selected for editing. It is null when no cartography book is loaded;
     * otherwise it is whatever the book returns for the selected page id.
     */
    private MapPage source(){var book=ClientMapEditorState.cartography();return book==null?null:book.page(ClientMapEditorState.cartographyPage());}

    /**
     * The page drawn on the canvas. The element inspector chooses it from the book and the source
     * page, so it can differ from `source()`.
     */
    private MapPage page(){var book=ClientMapEditorState.cartography();return elementInspector.canvasPage(book,source());}

    /**
     * Scales the canvas page's width and height into the current canvas rectangle. The caller must
     * make sure `page()` is not null.
     */
    private MapCanvasTransform fit(){var page=page();var bounds=viewport.layout.canvas();return MapCanvasTransform.fit(page.width(),page.height(),bounds.left(),bounds.top(),bounds.width(),bounds.height());}

    @Override
    protected void init() {
        // Resizes the layout first, because whether the pages and inspector panels are shown
        // decides where the canvas and the inspector go.
        viewport.resize(width, height, inspectorController.showingPages(), inspectorController.showingInspector());
        // The inspector rows and the brush box from the previous build are discarded here, since
        // `rebuildWidgets` removes every widget.
        inspectorWidgets.clear();brushDiameterBox=null;
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) return;
        // This copy of the configured flag is what `tick` compares against to detect a
        // configuration change.
        configured = view.cartography().configured();
        // The toolbar is built even for an unconfigured map. It shows the dirty state when any
        // form has unsaved keys.
        toolbar.build(width, height, configured, !formHost.forms().dirtyKeys().isEmpty(), view);
        // Without a configured map, a loaded book and a current page, only the toolbar is shown.
        if (!configured || ClientMapEditorState.cartography() == null || source() == null) return;
        inspectorController.initialize(view.cartography().revision());
        // The inspector is built only when the current layout reserves space for it.
        if (viewport.layout.inspector() != null) {
            buildInspector();
            // Restores focus to the field remembered by `refreshWidgets`, so typing survives a
            // rebuild.
            EditBox focusedField = inspectorWidgets.focusedField();
            if (focusedField != null) setFocused(focusedField);
        }
        syncTransform();
        // Centres the canvas on the pending world position. The position is projected to a page
        // point, which is placed at the canvas midpoint. For example, a canvas from left 100 to
        // right 500 centres at x 300.
        if (pendingWorldFocus != null) {
            MapPoint projected = source().projection().project(pendingWorldFocus.x(), pendingWorldFocus.z());
            viewport.transform = viewport.transform.center(projected,
                    (viewport.layout.canvas().left() + viewport.layout.canvas().right()) / 2D,
                    (viewport.layout.canvas().top() + viewport.layout.canvas().bottom()) / 2D);
            // Cleared so the centring happens only once.
            pendingWorldFocus = null;
        }
    }

    /**
     * Records the focused widget before the rebuild, because `rebuildWidgets` recreates every
     * widget and `init` then restores focus from this record.
     */
    private void refreshWidgets() {
        inspectorWidgets.rememberFocus(getFocused());
        rebuildWidgets();
    }

    /**
     * Keeps the transform for the current page, or calls `fit` when the viewport decides it must
     * be reset.
     */
    private void syncTransform(){viewport.sync(page(),this::fit);}

    /**
     * Passes the cartography revision, or -1 when there is no view, so the renderer can choose the
     * visible form of the page for that revision.
     */
    private MapPage overlayPage(MapPage page, boolean paint, boolean labels, boolean links) {
        long revision = ClientMapEditorState.view() == null ? -1L
                : ClientMapEditorState.view().cartography().revision();
        return canvasRenderer.visiblePage(page, revision, settingsInspector, paint, labels, links);
    }

    /**
     * Opens the local drafts list. Choosing a draft returns here through `returnToForm`.
     */
    private void openLocalDrafts() {minecraft.gui.setScreen(new CartographyFormDraftsScreen(this,
        formHost.forms(), inspectorController::describeForm, this::returnToForm));}

    /**
     * The first callback returns to this screen and refits the view when a page exists.
     */
    private void openHeaderActions() {minecraft.gui.setScreen(new CartographyHeaderActionsScreen(this,
        () -> { minecraft.gui.setScreen(this); if (page() != null) viewport.transform = fit(); },
        this::openLocalDrafts));}

    /**
     * Reopens the chosen form in the inspector, comes back to this screen and rebuilds the
     * widgets.
     */
    private void returnToForm(CartographyEditorForms.FormKey key) {inspectorController.returnToForm(key);
        minecraft.gui.setScreen(this); refreshWidgets();}

    /**
     * Checks each blocker in turn. The first one that fails sets `error` and returns without
     * committing, so a save is sent only when no conflict, pending field, dirty form or unfinished
     * gesture remains.
     */
    private void save(MapEditorAction action) {
        if (formHost.forms().anyConflicted()) { error = Component.translatable("screen.veiled.cartography.form_conflict").getString(); return; }
        if (ClientMapEditorState.hasMapEditorFieldConflicts()) { error = Component.translatable("screen.veiled.cartography.map_editor_conflict").getString(); return; }
        if (ClientMapEditorState.hasPendingMapEditorFields()) { error = Component.translatable("screen.veiled.cartography.map_editor_pending").getString(); return; }
        if (formHost.forms().anyDirty()) { error = Component.translatable("screen.veiled.cartography.apply_before_save").getString(); return; }
        // Any unfinished drawing, fill, polygon, calibration, region drag or resize analysis
        // blocks saving.
        if (geometryPreview.resizeAnalysis() || tools.filling() || !tools.pixels().isEmpty()
            || !tools.polygon.isEmpty() || projectionInspector.calibrating() || regionInspector.dragging()) {
            error = Component.translatable("screen.veiled.cartography.finish_gesture_before_save").getString();
            return;
        }
        commit(action);
    }

    /**
     * Reports errors through `error`, rebuilds widgets, and commits or confirms removals through
     * this screen.
     */
    private final CartographyPageRemoval pageRemoval = new CartographyPageRemoval(
            this, message -> error = message, this::refreshWidgets, this::commit, this::confirm);

    private void setInspectorError(String message){error=message;}

    /**
     * Prefixes the key. For example, `value("brush_diameter")` reads the entry
     * `"screen.veiled.cartography.brush_diameter"`.
     */
    private String value(String key){return formHost.values().get("screen.veiled.cartography."+key);}

    /**
     * Throws `NumberFormatException` on text that is not an integer. That exception is an
     * `IllegalArgumentException`, so inside `checked` its message becomes the shown `error`.
     */
    private int number(String key){return Integer.parseInt(value(key));}

    private double decimal(String key){return Double.parseDouble(value(key));}

    /**
     * True only when the whole text parses as an `int`. For example, "12" passes, while "1.5" and
     * "" fail.
     */
    private static boolean integer(String text){try{Integer.parseInt(text);return true;}catch(NumberFormatException failure){return false;}}

    /**
     * Rejects text that does not parse, and also NaN and infinities, which parse but are not
     * finite.
     */
    private static boolean finite(String text){try{return Double.isFinite(Double.parseDouble(text));}catch(NumberFormatException failure){return false;}}

    private static boolean color(String text){return MapColorPickerScreen.valid(text);}

    /**
     * Runs the action and clears `error` on success. Storage, compilation and argument failures
     * become translated messages; any other exception propagates to the caller.
     */
    private void checked(Runnable action){
        try{action.run();error="";
        }catch(MapStorageException failure){
            var view=ActionFailureProjector.project(failure);
            error=Component.translatable(view.messageKey(),view.arguments().toArray()).getString();
        }catch(MapCompilationException failure){
            // Only the first compilation issue is shown.
            var issue=failure.issues().getFirst();
            error=Component.translatable(issue.translationKey(),issue.arguments().toArray()).getString();
        }catch(IllegalArgumentException failure){error=failure.getMessage()==null
            ?Component.translatable("screen.veiled.cartography.invalid_input").getString():failure.getMessage();}
    }

    /**
     * Create, undo, redo, save and save-draft actions are allowed before the cartography state is
     * ready. Other actions are refused until then. A submission counts as successful when it
     * returns a ticket.
     */
    private boolean submitAction(MapEditorAction action) {
        boolean workspaceAction = action instanceof MapEditorAction.CreateMap
                || action instanceof MapEditorAction.Undo || action instanceof MapEditorAction.Redo
                || action instanceof MapEditorAction.Save || action instanceof MapEditorAction.SaveDraft;
        if (!ClientMapEditorState.cartographyReady() && !workspaceAction) return false;
        return submitTracked(action) != null;
    }

    private boolean commit(MapEditorAction action){
        return submitAction(action);
    }

    /**
     * Starts the inspector area and its form bindings, builds the active tab, adds conflict rows,
     * then finishes. Conflict rows depend on bindings made during the tab build, so they must come
     * after it.
     */
    private void buildInspector(){
        var bounds=viewport.layout.inspector();inspectorWidgets.begin(bounds,font);
        formHost.beginBindings();
        switch(inspectorController.inspector()){
            case DRAWING -> drawingInspector.build(bounds);
            case PAGE -> pageInspector.build(inspectorController.creatingPage()
                    ? CartographyPageInspector.PageMode.CREATE : CartographyPageInspector.PageMode.EDIT);
            case LINK -> elementInspector.buildLink();
            case LABEL -> elementInspector.buildLabel();
            case SETTINGS -> settingsInspector.build();
            case REGIONS -> regionInspector.build();
            case PROJECTION -> projectionInspector.build();
            case WORLD_BRUSH -> worldBrushInspector.build();
        }
        // Adds one conflict row for each conflicted field binding. Its first callback resets the
        // projection inspector only when the projection tab is open, and accepting takes the
        // binding's baseline.
        for (var binding : formHost.conflictedBindings())
            inspectorWidgets.conflict(binding.key(), binding::baseline, binding.revision(),
                    () -> { if (inspectorController.inspector() == CartographyWorkspaceState.Inspector.PROJECTION) projectionInspector.reset(); },
                    this::acceptInspectorBaseline, () -> {});
        // Adds a whole-form conflict row for the inspected object. Its last callback reopens the
        // inspector draft at the current cartography revision.
        if (inspectorController.formConflict()) inspectorWidgets.conflict(
                inspectorController.formKey(inspectorController.inspector(), inspectorController.inspectedPageId()),
                inspectorController::inspectorObject,
                ClientMapEditorState.view().cartography().revision(),
                () -> { if (inspectorController.inspector() == CartographyWorkspaceState.Inspector.PROJECTION) projectionInspector.reset(); },
                this::acceptInspectorBaseline, () -> inspectorController.reopenInspectorDraft(ClientMapEditorState.view().cartography().revision()));
        inspectorWidgets.finish();
    }

    /**
     * Adopts the baseline at the current document revision, clears the message and rebuilds the
     * widgets so the conflict row disappears.
     */
    private void acceptInspectorBaseline(Object baseline) {
        inspectorController.acceptBaseline(baseline, documentRevision());
        error = "";
        refreshWidgets();
    }

    /**
     * The picker starts from the slot's current colour. A chosen colour is stored in that slot and
     * makes it the active slot.
     */
    private void openColorPicker(CartographyPaintSettings.Slot slot){int initial=paint.color(slot);
        minecraft.gui.setScreen(new MapColorPickerScreen(this,initial,selected->{
            paint.setColor(slot,selected);paint.setActive(slot);refreshWidgets();},slot));}

    /**
     * Same effect as a picker choice: store the colour in the slot, make it active and rebuild.
     */
    private void assignPalette(String name, int color, CartographyPaintSettings.Slot slot) {
        paint.setColor(slot, color);
        paint.setActive(slot);
        refreshWidgets();
    }

    /**
     * Binds a `"PAGE_WINDOW"` form keyed by the source page id at the current revision. This lets
     * the geometry preview apply the window change under form tracking.
     */
    private void confirmPageWindow(MapPageWindow window, boolean discardOutside) {
        MapPage page = source();
        CartographyInspectorFields.Binding form = formHost.fields().bind(
                new CartographyEditorForms.FormKey(page.id(), "PAGE_WINDOW", null),
                page,
                ClientMapEditorState.view().cartography().revision());
        geometryPreview.confirmPageWindow(window, discardOutside, form);
    }

    /**
     * Submits the second corner only when a capture id exists and no second-corner submission is
     * outstanding. The ticket is kept so `tick` can clear the capture once it is accepted or
     * rejected.
     */
    private void captureRegion(){checked(()->{String id=ClientMapEditorState.capturedRegionId();if(id!=null&&pendingSecondCapture==null)pendingSecondCapture=submitTracked(new MapEditorAction.CaptureMapCorner(ClientMapEditorState.capturedRegionPage(),id,false,ClientMapEditorState.capturedRegionPriority(),ClientMapEditorState.capturedRegionName()));});}

    /**
     * Copy actions ask about replacing, and every other action asks about deleting. The action is
     * committed only on yes, and both answers return here.
     */
    private void confirm(String key,MapEditorAction action){minecraft.gui.setScreen(new ConfirmScreen(confirmed->{if(confirmed)commit(action);minecraft.gui.setScreen(this);},Component.translatable(key),Component.translatable(action instanceof MapEditorAction.CopyMapDrawing?"screen.veiled.cartography.confirm_replace":"screen.veiled.cartography.confirm_delete")){@Override public boolean isPauseScreen(){return false;}});}

    /**
     * Accepts only integers from 1 to 16. For example, "8" sets diameter 8 and stores the text,
     * while "0", "17" or "x" leave the diameter unchanged and set the error message.
     */
    private void applyBrushDiameter(){if(brushDiameterBox==null)return;String input=brushDiameterBox.getValue();
        if(integer(input)&&Integer.parseInt(input)>=1&&Integer.parseInt(input)<=16){paint.setDiameter(Integer.parseInt(input));formHost.values().put("screen.veiled.cartography.brush_diameter",input);error="";}
        else error=Component.translatable("screen.veiled.cartography.brush_diameter_invalid").getString();}

    /**
     * Two characters at most. The responder stores the raw text on each keystroke and colours it
     * light grey when it is within 1 to 16, or red otherwise. The paint diameter itself changes
     * only in `applyBrushDiameter`.
     */
    private void addBrushDiameterControl(int x){EditBox box=new EditBox(font,x,32,48,20,Component.translatable("screen.veiled.cartography.brush_diameter"));box.setMaxLength(2);box.setValue(Integer.toString(paint.diameter()));box.setResponder(value->{formHost.values().put("screen.veiled.cartography.brush_diameter",value);box.setTextColor(integer(value)&&Integer.parseInt(value)>=1&&Integer.parseInt(value)<=16?0xffe0e0e0:0xffff8888);});box.setTooltip(Tooltip.create(Component.translatable("screen.veiled.cartography.brush_diameter")));brushDiameterBox=addRenderableWidget(box);}

    // ======================================================
// EVENTS
// ======================================================

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The input adapter gets the key first; the base screen sees it only when the adapter does
        // not handle it.
        return input.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();
        MapEditorView view = ClientMapEditorState.view();
        if (view == null) return;
        // A new session makes running gestures and jobs meaningless, so they are cancelled and the
        // size tracking starts over.
        if (documentSize.sessionChanged(view.sessionId())) {
            gesture.cancel();
            jobs.cancelAll();
            documentSize.reset();
        }
        // When a pending page window is applied, the view is panned by the window's left and top
        // offsets times the scale. For example, left 10 at scale 2 gives a horizontal pan of 20.
        MapPageWindow appliedWindow = geometryPreview.applyPendingPageWindow();
        if (appliedWindow != null && viewport.transform != null)
            viewport.transform = viewport.transform.pan(appliedWindow.left() * viewport.transform.scale(),
                appliedWindow.top() * viewport.transform.scale());
        documentSize.tick(view);
        var brush=ClientWorldBrushState.get();
        // A rebuild is needed only when a brush appears or disappears, not when an existing
        // brush's state object changes.
        if(brush!=seenBrush){ if((brush==null)!=(seenBrush==null)) rebuildPages=true; seenBrush=brush; }
        if(brush==null) acceptingWorldBrush=false;
        // Editing is allowed when nothing is saving or pending, and the cartography is either
        // unconfigured or ready.
        boolean editable=!view.saving()&&!CartographyEditClient.pending()&&(!configured||ClientMapEditorState.cartographyReady());
        // A form update that was rejected is reported as an error, and any form change triggers a
        // rebuild.
        if(formHost.tick()){ if(formHost.takeRejected()) error=Component.translatable("screen.veiled.cartography.apply_rejected").getString(); rebuildPages=true; }
        // Both outcomes clear the captured region and the ticket. Any other status leaves the
        // ticket in place to poll again on the next tick.
        if(pendingSecondCapture!=null){var outcome=CartographyEditClient.status(pendingSecondCapture);
            if(outcome==CartographyEditClient.SubmissionStatus.ACCEPTED){ClientMapEditorState.capturedRegion(null,null,0);pendingSecondCapture=null;rebuildPages=true;}
            else if(outcome==CartographyEditClient.SubmissionStatus.REJECTED){ClientMapEditorState.capturedRegion(null,null,0);pendingSecondCapture=null;error=Component.translatable("screen.veiled.cartography.apply_rejected").getString();rebuildPages=true;}}
        toolbar.update(view,editable,formHost.forms().anyDirty(),formHost.forms().anyConflicted(),hasActiveGesture());
        if(ClientMapEditorState.cartographyReady()) documentRevision(view.draftRevision());
        // When the selected page no longer exists, the editor falls back to the book's base page.
        if(ClientMapEditorState.cartographyReady()&&source()==null){ClientMapEditorState.cartographyPage(ClientMapEditorState.cartography().basePageId());inspectorController.handleMissingPage();rebuildPages=true;}
        inspectorController.observeSelection(documentRevision());
        // Takes at most one queued focus target per tick and moves the inspector to it.
        if(ClientMapEditorState.cartographyReady()){CartographyIssueTarget target=ClientMapEditorState.cartographyFocus().take(view);if(target!=null) inspectorController.focusTarget(target);}
        if(seenStatus!=ClientMapEditorState.cartographyStatus()){seenStatus=ClientMapEditorState.cartographyStatus();rebuildPages=true;}
        inspectorController.selectCreatedPage();
        // A new cartography revision is acted on only when the map is unconfigured or ready.
        // Gestures and the geometry preview are cancelled because they were built against the old
        // revision.
        if(seenRevision!=view.cartography().revision()&&(!view.cartography().configured()||ClientMapEditorState.cartographyReady())){
            gesture.cancel();
            seenRevision=view.cartography().revision();inspectorController.reconcile(seenRevision,documentRevision());
            geometryPreview.cancel();rebuildPages=true;}
        // A change in the configured flag resets the inspector. The flag itself is refreshed by
        // the rebuild's `init`.
        if(configured!=view.cartography().configured()){documentRevision(view.draftRevision());inspectorController.resetForConfigurationChange();rebuildPages=true;}
        // Switching to another canvas page drops unfinished work and resynchronises the transform
        // for the new page.
        if(viewport.pageChanged(page())){
            gesture.cancel();geometryPreview.cancel();syncTransform();rebuildPages=true;}
        // Submits the world brush `FINISH` command once while a brush exists and the editor is
        // idle. The result is stored in `acceptingWorldBrush`, so a failed submission is retried
        // on a later tick.
        if(brush!=null&&!acceptingWorldBrush&&ClientMapEditorState.cartographyReady()&&!view.saving()&&!CartographyEditClient.pending())acceptingWorldBrush=submit(new MapEditorAction.ControlWorldBrush(MapEditorAction.ControlWorldBrush.Command.FINISH));
        // When a non-inspector text box had focus before the rebuild, focus moves to the first
        // non-inspector text box after it, so that box keeps receiving typing.
        if(rebuildPages){boolean searchFocused=getFocused() instanceof EditBox box&&!inspectorWidgets.contains(box);rebuildPages=false;refreshWidgets();if(searchFocused)for(var child:children())if(child instanceof EditBox box&&!inspectorWidgets.contains(box)){setFocused(box);return;}}
    }

    /**
     * True when a gesture or a pick mode is active. This covers everything that blocks saving,
     * plus eyedropper, arrival, destination, copy, redirect and preview-position picking.
     */
    private boolean hasActiveGesture() {
        return geometryPreview.resizeAnalysis() || tools.filling() || !tools.pixels().isEmpty()
                || !tools.polygon.isEmpty() || projectionInspector.calibrating()
                || regionInspector.dragging() || tools.eyedropper
                || elementInspector.choosingArrival() || elementInspector.choosingDestination()
                || inspectorController.choosingCopy() || inspectorController.choosingRedirect()
                || input.selectingPreviewPosition();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return input.mouseClicked(event, doubleClick) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // `null` means the input adapter leaves the drag to the base screen.
        Boolean handled = input.mouseDragged(event, dx, dy);
        return handled != null ? handled : super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        Boolean handled = input.mouseReleased(event);
        return handled != null ? handled : super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return input.mouseScrolled(x, y, horizontal, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * When deletion completes, the link selection is cleared and the drawing inspector is shown.
     */
    private void deleteSelection() {
        tools.deleteSelection(source(), this::commit, () -> {
            elementInspector.clearLink();
            inspectorController.setInspector(CartographyWorkspaceState.Inspector.DRAWING);
        });
    }

    /**
     * A finished polygon that yields a hotspot opens the link inspector for it, and a failure
     * message goes to `error`.
     */
    private void finishPolygon() {
        tools.finishPolygon(source(), hotspot -> elementInspector.openLink(source(), hotspot),
                message -> error = message);
    }


    // ======================================================
// RENDER
// ======================================================

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Called before the layout check, so every frame starts a new renderer frame even before
        // the layout exists.
        MapCanvasRenderer.beginFrame();
        if (viewport.layout == null) return;
        // The transform is resynchronised every frame while the map is configured.
        if (configured) syncTransform();
        // Snapshots everything the renderer needs for this frame into one value.
        var frame = new CartographyWorkspaceRenderer.Frame(width, height, viewport.layout, configured,
            page(), source(), viewport.transform, editorSession, ClientMapEditorState.view(),
            minecraft.player, inspectorController.inspector(), inspectorController.selectionRevision(), documentRevision(),
            viewport.showGrid, viewport.gridOpacity, inspectorController.choosingCopy(), inspectorController.choosingRedirect(), error,
            input.selectingPreviewPosition(), inspectorController.formConflict(), formHost.forms().anyDirty(), documentSize.bytes());
        // The base screen's widget rendering is passed in as a callback, so the workspace renderer
        // decides when widgets are drawn relative to the canvas.
        workspaceRenderer.render(graphics, font, mouseX, mouseY, frame,
            () -> super.extractRenderState(graphics, mouseX, mouseY, delta));
    }


    // ======================================================
// CLEANUP
// ======================================================
private boolean disposed;
/**
 * Runs only once because of the `disposed` flag. Unlike `onClose`, it disposes the preview and
 * size tracker and closes the job runner.
 */
public void dispose(){if(disposed)return;disposed=true;gesture.cancel();geometryPreview.dispose();documentSize.dispose();jobs.close();}

@Override
    public void onClose() {
        gesture.cancel();
        jobs.cancelAll();
        geometryPreview.cancel();
        documentSize.cancel();
        super.onClose();
    }
}
