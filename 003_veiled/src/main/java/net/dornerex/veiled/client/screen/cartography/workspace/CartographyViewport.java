/*
 * Keeps the canvas pan/zoom transform and remembers one transform per page id, so switching pages
 * brings back the view each page last had. sync must run whenever the shown page changes. It
 * stores the current transform under the outgoing id, looks up the incoming page's saved one, and
 * calls the supplied fit only when none exists. resize recomputes the layout and shifts the
 * current transform and every saved transform by how far the canvas centre moved. center needs
 * both a layout and a transform already set.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.support.CartographyWorkspaceLayout;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;

/** Owns pan/zoom state and preservation of each page view. */
final class CartographyViewport {
    CartographyWorkspaceLayout layout;
    MapCanvasTransform transform;
    boolean showPalette;
    int gridOpacity = 48;
    boolean showGrid = true;
    private final Map<String, MapCanvasTransform> transforms = new HashMap<>();
    private String transformedPage;

    /**
     * True only for a non-null page whose id differs from the page the current transform belongs
     * to, so a null page never counts as a change.
     */
    boolean pageChanged(MapPage page) {
        return page != null && !page.id().equals(transformedPage);
    }

    /** Saves the outgoing page's view, restores the incoming one, and fits the page when it has no saved view. */
    void sync(MapPage page, Supplier<MapCanvasTransform> fit) {
        if (page == null) return;
        if (!page.id().equals(transformedPage)) {
            // On the first sync neither a transform nor a previous page exists, so nothing is
            // stored.
            if (transform != null && transformedPage != null) transforms.put(transformedPage, transform);
            transform = transforms.get(page.id());
            transformedPage = page.id();
        }
        // A saved view is restored as it was; fit runs only when the lookup missed or nothing was
        // ever set.
        if (transform == null) transform = fit.get();
    }

    /** Recomputes the layout and pans all views so the map stays under the moved canvas centre. */
    void resize(int width, int height, boolean showPages, boolean showInspector) {
        var previous = layout;
        layout = CartographyWorkspaceLayout.calculate(width, height, showPages, showInspector);
        // The first call has no previous layout and an unchanged canvas needs no pan, so both
        // return before shifting.
        if (previous == null || previous.canvas().equals(layout.canvas())) return;
        // The shift is the move of the canvas centre, since (left+right)/2 is the centre. Example:
        // left 100, right 500 becoming 120, 520 gives (640-600)/2 = 20.
        double dx = (layout.canvas().left() + layout.canvas().right()
                - previous.canvas().left() - previous.canvas().right()) / 2.0;
        double dy = (layout.canvas().top() + layout.canvas().bottom()
                - previous.canvas().top() - previous.canvas().bottom()) / 2.0;
        if (transform != null) transform = transform.pan(dx, dy);
        // Saved views are shifted too, so a page restored later still lines up with the moved
        // canvas.
        transforms.replaceAll((id, saved) -> saved.pan(dx, dy));
    }

    void center(MapPoint point) {
        if (layout == null) return;
        UiRect bounds = layout.canvas();
        // Only the layout is checked here, so transform must already be non-null.
        transform = transform.center(point, (bounds.left() + bounds.right()) / 2.0,
                (bounds.top() + bounds.bottom()) / 2.0);
    }
}
