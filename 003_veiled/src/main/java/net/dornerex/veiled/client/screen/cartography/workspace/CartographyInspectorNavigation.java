/*
 * Adapts the inspector controller's Navigation callbacks onto the cartography workspace. The
 * document revision is read and written through the workspace's form draft value. Scroll resets go
 * to the inspector widgets, gesture cancelling goes to the gesture controller, and the other
 * operations are forwarded to callbacks supplied at construction. Page removal is looked up
 * through a supplier on each redirect confirmation, so whichever removal object it returns at that
 * moment handles the call.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapPoint;

final class CartographyInspectorNavigation implements CartographyInspectorController.Navigation {
    private final CartographyWorkspaceState workspace;
    private final CartographyInspectorWidgets widgets;
    private final CartographyGestureController gesture;
    /**
     * Resolved on every confirmRedirect call rather than once at construction.
     */
    private final Supplier<CartographyPageRemoval> pageRemoval;
    private final Runnable clearError;
    private final Runnable refresh;
    private final Runnable syncTransform;
    private final Consumer<MapPoint> center;
    private final Consumer<MapEditorAction> commit;
    private final BiConsumer<String, MapEditorAction> confirm;

    CartographyInspectorNavigation(CartographyWorkspaceState workspace, CartographyInspectorWidgets widgets,
                                   CartographyGestureController gesture,
                                   Supplier<CartographyPageRemoval> pageRemoval,
                                   Runnable clearError, Runnable refresh, Runnable syncTransform,
                                   Consumer<MapPoint> center, Consumer<MapEditorAction> commit,
                                   BiConsumer<String, MapEditorAction> confirm) {
        this.workspace = workspace;
        this.widgets = widgets;
        this.gesture = gesture;
        this.pageRemoval = pageRemoval;
        this.clearError = clearError;
        this.refresh = refresh;
        this.syncTransform = syncTransform;
        this.center = center;
        this.commit = commit;
        this.confirm = confirm;
    }

    @Override
    public long documentRevision() {
        return workspace.formDraft();
    }

    @Override
    public void documentRevision(long revision) {
        workspace.formDraft(revision);
    }

    @Override
    public void resetScroll() {
        widgets.resetScroll();
    }

    @Override
    public void clearError() {
        clearError.run();
    }

    @Override
    public void refresh() {
        refresh.run();
    }

    @Override
    public void cancelGesture() {
        gesture.cancel();
    }

    @Override
    public void syncTransform() {
        syncTransform.run();
    }

    @Override
    public void centerCanvas(MapPoint point) {
        center.accept(point);
    }

    @Override
    public void confirmRedirect(String pageId, String destinationId) {
        // The supplier is resolved here, so it must return a non-null removal object by the time a
        // redirect is confirmed.
        pageRemoval.get().confirmRedirect(pageId, destinationId);
    }

    @Override
    public void commit(MapEditorAction action) {
        commit.accept(action);
    }

    @Override
    public void confirm(String titleKey, MapEditorAction action) {
        // The title key and action go to the confirm callback as given; this class does not commit
        // the action itself.
        confirm.accept(titleKey, action);
    }
}
