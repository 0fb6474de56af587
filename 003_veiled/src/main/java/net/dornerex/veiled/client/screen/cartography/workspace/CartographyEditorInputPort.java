/*
 * Adapts the cartography editor screen to the port that CartographyInputAdapter drives, so input
 * handling reaches the viewport, inspectors, gesture controller and screen actions through one
 * object. Queries read ClientMapEditorState or the viewport's fields directly. Commands are
 * forwarded unchanged to the callbacks in the Commands record. The inspector, gesture controller,
 * brush box and focus arrive as suppliers read on every call, so the port sees widgets the screen
 * recreates after this object was built.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyReferenceMarker;
import net.dornerex.veiled.client.screen.cartography.support.CartographyWorkspaceLayout;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class CartographyEditorInputPort implements CartographyInputAdapter.Port {
    interface Overlay { MapPage apply(MapPage page, boolean labels, boolean links); }
    /**
     * Screen callbacks backing the command methods; commit is a predicate so the caller learns
     * whether the action went through.
     */
    record Commands(Runnable clearFocus,
                    Runnable applyBrush,
                    Runnable refresh,
                    Runnable deleteSelection,
                    Consumer<Runnable> checked,
                    Predicate<MapEditorAction> commit,
                    Consumer<String> error,
                    Consumer<MapPoint> preview,
                    Consumer<CartographyReferenceMarker> openReference,
                    BiConsumer<MapPageWindow, Boolean> confirmWindow,
                    Runnable finishPolygon,
                    Overlay overlay) {}

    private final CartographyViewport viewport;
    private final CartographyElementInspector elements;
    private final Supplier<CartographyInspectorController> inspector;
    private final Supplier<CartographyGestureController> gesture;
    private final Supplier<EditBox> brush;
    private final Supplier<GuiEventListener> focus;
    private final Commands commands;

    CartographyEditorInputPort(
            CartographyViewport viewport,
            CartographyElementInspector elements,
            Supplier<CartographyInspectorController> inspector,
            Supplier<CartographyGestureController> gesture,
            Supplier<EditBox> brush,
            Supplier<GuiEventListener> focus,
            Commands commands
    ) {
        this.viewport = viewport;
        this.elements = elements;
        this.inspector = inspector;
        this.gesture = gesture;
        this.brush = brush;
        this.focus = focus;
        this.commands = commands;
    }

    @Override
    public MapPage source() {
        // The current page of the loaded book, or null when no book is loaded.
        var book = ClientMapEditorState.cartography();
        return book == null ? null : book.page(ClientMapEditorState.cartographyPage());
    }

    @Override
    public MapPage page() {
        // The page shown on the canvas comes from the element inspector, given the book and source
        // page, and so may differ from the source page itself.
        return this.elements.canvasPage(ClientMapEditorState.cartography(), source());
    }

    @Override
    public MapCanvasTransform transform() {
        // Pan and zoom are read and written straight on the viewport's field, so a new transform
        // takes effect there immediately.
        return this.viewport.transform;
    }

    @Override
    public void transform(MapCanvasTransform transform) {
        this.viewport.transform = transform;
    }

    @Override
    public CartographyWorkspaceLayout layout() {
        return this.viewport.layout;
    }

    @Override
    public CartographyWorkspaceState.Inspector inspector() {
        return this.inspector.get().inspector();
    }

    @Override
    public boolean showPages() {
        return this.inspector.get().showingPages();
    }

    @Override
    public boolean brushFocused() {
        // False when no brush box exists; otherwise it compares the focused listener by identity.
        return this.brush.get() != null && this.focus.get() == this.brush.get();
    }

    @Override
    public boolean fieldFocused() {
        // True for any focused EditBox, the brush box included.
        return this.focus.get() instanceof EditBox;
    }

    @Override
    public boolean outsideBrush(double mouseX, double mouseY) {
        // Expects a brush box to exist; left and top edges count as inside, right and bottom as
        // outside, so a box at x 10 with width 40 covers 10 to 49 and x 50 is outside.
        var box = this.brush.get();
        return mouseX < box.getX()
                || mouseX >= box.getX() + box.getWidth()
                || mouseY < box.getY()
                || mouseY >= box.getY() + box.getHeight();
    }

    @Override
    public void clearFocus() {
        this.commands.clearFocus().run();
    }

    @Override
    public void applyBrushDiameter() {
        this.commands.applyBrush().run();
    }

    @Override
    public void setInspector(CartographyWorkspaceState.Inspector inspector) {
        this.inspector.get().setInspector(inspector);
    }

    @Override
    public void refresh() {
        this.commands.refresh().run();
    }

    @Override
    public void cancelGesture() {
        this.gesture.get().cancel();
    }

    @Override
    public void deleteSelection() {
        this.commands.deleteSelection().run();
    }

    @Override
    public void checked(Runnable task) {
        // The screen's handler decides how failures thrown by the task are reported.
        this.commands.checked().accept(task);
    }

    @Override
    public boolean commit(MapEditorAction action) {
        return this.commands.commit().test(action);
    }

    @Override
    public void error(String message) {
        this.commands.error().accept(message);
    }

    @Override
    public void previewAt(MapPoint point) {
        this.commands.preview().accept(point);
    }

    @Override
    public void openReference(CartographyReferenceMarker marker) {
        this.commands.openReference().accept(marker);
    }

    @Override
    public void confirmPageWindow(MapPageWindow window, boolean safeOnly) {
        this.commands.confirmWindow().accept(window, safeOnly);
    }

    @Override
    public void finishPolygon() {
        this.commands.finishPolygon().run();
    }

    @Override
    public MapPage overlayPage(MapPage page, boolean grid, boolean pointerPixel) {
        // Arguments are passed to the overlay in the same order they arrive.
        return this.commands.overlay().apply(page, grid, pointerPixel);
    }
}
