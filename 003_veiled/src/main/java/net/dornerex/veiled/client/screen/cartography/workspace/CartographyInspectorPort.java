/*
 * Implements the inspector adapter's Port so inspector forms can reach the rest of the cartography
 * screen. Layout calls go to the inspector widgets. Grid, palette and centering go straight to the
 * viewport, and the eyedropper flag goes straight to the tool controller. Inspector mode and page
 * flow go to the inspector controller. The remaining screen-level operations go through the
 * callbacks bundled in Commands. Controllers are held as suppliers and resolved on each call.
 * Several mode changes run the refresh callback afterwards so the inspector is rebuilt for the new
 * state.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.minecraft.client.gui.components.EditBox;

/**
 * Each Port method either forwards to one collaborator or combines a controller call with a
 * refresh; it keeps no editing state of its own besides the references below.
 */
final class CartographyInspectorPort implements CartographyInspectorAdapter.Port {
    private final CartographyInspectorWidgets widgets;
    private final CartographyViewport viewport;
    private final MapCanvasToolController tools;
    private final Supplier<CartographyElementInspector> elements;
    private final CartographyWorkspaceState workspace;
    /**
     * The inspector, page removal, gesture, input and element inspector are suppliers that are
     * resolved at call time, so they may be created after this port.
     */
    private final Supplier<CartographyInspectorController> inspector;
    private final Supplier<CartographyPageRemoval> pageRemoval;
    private final Supplier<CartographyGestureController> gesture;
    private final Supplier<CartographyInputAdapter> input;
    private final Runnable refresh;
    private final Commands commands;

    /**
     * Callback shape for beginCapture, so three arguments can be passed without a boxed functional
     * type.
     */
    interface BeginCaptureHandler {
        void call(String id, int priority, String name);
    }

    /**
     * Callback shape for assignPalette, taking a palette group name, a color and the target paint
     * slot.
     */
    interface AssignPaletteHandler {
        void call(String name, int color, CartographyPaintSettings.Slot slot);
    }

    /**
     * Screen callbacks that the port cannot reach through its own collaborators; each same-named
     * Port method below invokes the matching component with its arguments unchanged.
     */
    record Commands(Consumer<Runnable> checked,
                    Runnable rebuild,
                    Predicate<MapEditorAction> submitAction,
                    BiConsumer<String, MapEditorAction> confirmAction,
                    Function<String, String> value,
                    ToIntFunction<String> number,
                    Consumer<Runnable> confirmDiscard,
                    Supplier<String> brushDiameter,
                    Consumer<MapEditorAction> startWorldBrush,
                    Consumer<CartographyPaintSettings.Slot> openColorPicker,
                    Runnable openLinkGraph,
                    Consumer<MapEditorIssueView> focusIssue,
                    Runnable previewAtPlayer,
                    BiConsumer<Integer, IntConsumer> openElementColorPicker,
                    Runnable deleteSelection,
                    BooleanSupplier captureSubmissionPending,
                    Runnable captureRegion,
                    BeginCaptureHandler beginCapture,
                    BiConsumer<CartographyPaintSettings.Slot, Integer> colorSlot,
                    AssignPaletteHandler assignPalette,
                    Runnable addGridOpacity,
                    Runnable finishPolygon) {
    }

    CartographyInspectorPort(CartographyInspectorWidgets widgets, CartographyViewport viewport,
                             MapCanvasToolController tools, Supplier<CartographyElementInspector> elements,
                             CartographyWorkspaceState workspace,
                             Supplier<CartographyInspectorController> inspector,
                             Supplier<CartographyPageRemoval> pageRemoval,
                             Supplier<CartographyGestureController> gesture,
                             Supplier<CartographyInputAdapter> input, Runnable refresh, Commands commands) {
        this.widgets = widgets;
        this.viewport = viewport;
        this.tools = tools;
        this.elements = elements;
        this.workspace = workspace;
        this.inspector = inspector;
        this.pageRemoval = pageRemoval;
        this.gesture = gesture;
        this.input = input;
        this.refresh = refresh;
        this.commands = commands;
    }

    /**
     * Returns null when no cartography definition is loaded; otherwise it looks up the page whose
     * id is the editor's current cartography page.
     */
    private MapPage source() {
        CartographyDefinition cartography = ClientMapEditorState.cartography();
        return cartography == null ? null
                : cartography.page(ClientMapEditorState.cartographyPage());
    }

    @Override public void caption(String text) { widgets.caption(text); }
    @Override public void action(String labelKey, Runnable action) { widgets.action(labelKey, action); }
    @Override public void actionLiteral(String label, Runnable action) { widgets.actionLiteral(label, action); }
    @Override public void checked(Runnable action) { commands.checked().accept(action); }
    @Override public void rebuild() { commands.rebuild().run(); }
    @Override public boolean submitAction(MapEditorAction action) { return commands.submitAction().test(action); }
    @Override public void confirmAction(String key, MapEditorAction action) { commands.confirmAction().accept(key, action); }

    /**
     * Computed again on each call, so it reflects the editor state at that moment rather than a
     * cached page.
     */
    @Override public MapPage page() { return source(); }
    @Override public EditBox localField(String key, String value, int maxLength, Predicate<String> valid) {
        return widgets.localField(key, value, maxLength, valid);
    }
    @Override public String value(String key) { return commands.value().apply(key); }
    @Override public int number(String key) { return commands.number().applyAsInt(key); }
    @Override public boolean creatingPage() { return inspector.get().creatingPage(); }
    @Override public void confirmDiscard(Runnable action) { commands.confirmDiscard().accept(action); }
    @Override
    public void removePage(MapPage page) { pageRemoval.get().removePage(page); }

    /**
     * True when the removal helper reports at least one link that points to the given page id.
     */
    @Override
    public boolean hasIncomingLinks(String pageId) { return !pageRemoval.get().incomingLinks(pageId).isEmpty(); }

    @Override
    public void inspectIncomingLinks(MapPage page) { pageRemoval.get().inspectIncomingLinks(page); }

    /**
     * Puts the inspector into redirect mode for this page's id, then refreshes so the inspector
     * shows the redirect choices.
     */
    @Override
    public void startRedirect(MapPage page) {
        inspector.get().beginRedirect(page.id());
        refresh.run();
    }

    @Override
    public void startCopy() {
        // Refreshes after starting the copy so the inspector content is rebuilt.
        inspector.get().startCopy();
        refresh.run();
    }

    @Override
    public void setNewPageId(String id) {
        // Only reports the submitted id to the inspector; unlike the other page flow methods, it
        // does not trigger a refresh.
        inspector.get().pageCreationSubmitted(id);
    }

    @Override public String brushDiameter() { return commands.brushDiameter().get(); }
    @Override public void startWorldBrush(MapEditorAction action) { commands.startWorldBrush().accept(action); }
    @Override public void openColorPicker(CartographyPaintSettings.Slot slot) { commands.openColorPicker().accept(slot); }
    @Override public void cancelGesture() { gesture.get().cancel(); }
    @Override public void openLinkGraph() { commands.openLinkGraph().run(); }
    @Override
    public void focusIssue(MapEditorIssueView issue) { commands.focusIssue().accept(issue); }

    @Override public void previewAtPlayer() { commands.previewAtPlayer().run(); }
    /**
     * Order matters: input is switched to preview-position picking, the inspector panels are
     * hidden so the canvas is free for the click, and then the screen is refreshed to show the
     * change.
     */
    @Override public void selectPreviewPosition() {
        input.get().selectPreviewPosition();
        inspector.get().hidePanels();
        refresh.run();
    }

    @Override
    public void openElementColorPicker(int color, IntConsumer callback) {
        commands.openElementColorPicker().accept(color, callback);
    }

    @Override public void deleteSelection() { commands.deleteSelection().run(); }

    @Override
    public boolean selectionRevisionCurrent() {
        // Compares the inspector's remembered selection revision with the workspace's form draft
        // number; for example, a selection taken at 5 is current while the draft is 5 and stale
        // once the draft becomes 6.
        return inspector.get().selectionRevision() == workspace.formDraft();
    }

    /**
     * Switches the inspector mode without refreshing; the caller is expected to rebuild if it
     * needs the new mode drawn.
     */
    @Override public void openLinkInspector() { inspector.get().setInspector(CartographyWorkspaceState.Inspector.LINK); }
    @Override public void chooseLinkDestination() {
        // Shows the page list so a link target can be picked, then refreshes the inspector.
        inspector.get().showPages();
        refresh.run();
    }
    @Override public void useLabelInspector() { inspector.get().setInspector(CartographyWorkspaceState.Inspector.LABEL); }
    @Override public void useDrawingInspector() { inspector.get().setInspector(CartographyWorkspaceState.Inspector.DRAWING); }

    @Override
    public boolean isEditingLabel(String id) {
        // True only in LABEL mode when the id matches either the canvas selection or the label
        // being created; Objects.equals also counts two nulls as a match.
        return inspector.get().inspector() == CartographyWorkspaceState.Inspector.LABEL
                && (Objects.equals(tools.selection.id(), id) || Objects.equals(elements.get().creatingLabelId(), id));
    }

    @Override
    public boolean isEditingLink(String id) {
        // The hotspot is checked for null before its id is read, so a LINK inspector with nothing
        // selected returns false.
        return inspector.get().inspector() == CartographyWorkspaceState.Inspector.LINK
                && elements.get().selectedHotspot() != null
                && Objects.equals(elements.get().selectedHotspot().id(), id);
    }

    @Override
    public void centerCanvas(MapPoint point) {
        // Centers through the viewport directly instead of going through a callback.
        viewport.center(point);
    }

    @Override
    public boolean arrivalSelecting() {
        // Reports whether the element inspector is currently waiting for an arrival point to be
        // chosen.
        return elements.get().choosingArrival();
    }

    @Override
    public boolean captureSubmissionPending() {
        return commands.captureSubmissionPending().getAsBoolean();
    }

    @Override
    public void captureRegion() {
        commands.captureRegion().run();
    }

    @Override
    public void beginCapture(String id, int priority, String name) {
        commands.beginCapture().call(id, priority, name);
    }

    @Override
    public boolean gridVisible() {
        // Reads the viewport's public flag, which the toggle below also writes.
        return viewport.showGrid;
    }

    @Override
    public void toggleGrid() {
        // Flips the flag in place and refreshes so the grid state and its controls update
        // together.
        viewport.showGrid = !viewport.showGrid;
        refresh.run();
    }

    @Override
    public void colorSlot(CartographyPaintSettings.Slot slot, int color) {
        commands.colorSlot().accept(slot, color);
    }

    @Override
    public void assignPalette(String group, int color, CartographyPaintSettings.Slot slot) {
        commands.assignPalette().call(group, color, slot);
    }

    @Override
    public void setEyedropper() {
        // Only sets the tool flag; nothing is refreshed here.
        tools.eyedropper = true;
    }

    @Override
    public void addGridOpacity() {
        commands.addGridOpacity().run();
    }

    @Override
    public void finishPolygon() {
        commands.finishPolygon().run();
    }

    @Override
    public boolean paletteVisible() {
        return viewport.showPalette;
    }

    @Override
    public void setPaletteVisible(boolean visible) {
        // Writes the viewport flag directly and does not refresh, unlike toggleGrid.
        viewport.showPalette = visible;
    }
}
