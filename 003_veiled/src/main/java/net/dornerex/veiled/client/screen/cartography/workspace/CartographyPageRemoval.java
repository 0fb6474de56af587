/*
 * Handles removing map pages and the links that point to them, reading the current book from
 * ClientMapEditorState on each call. A direct removal is blocked for the base page and for any
 * page that other pages link to; otherwise it goes through the confirm callback. For linked pages,
 * the user can open a screen listing the incoming links or redirect them, which builds a summary
 * of every link and commits RedirectRemovePage only after the user confirms.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.support.CartographyLinksScreen;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

final class CartographyPageRemoval {
    private final MapCanvasEditorScreen screen;
    private final Consumer<String> error;
    private final Runnable refresh;
    private final Consumer<MapEditorAction> commit;
    private final BiConsumer<String, MapEditorAction> confirm;

    CartographyPageRemoval(MapCanvasEditorScreen screen, Consumer<String> error, Runnable refresh,
            Consumer<MapEditorAction> commit, BiConsumer<String, MapEditorAction> confirm) {
        this.screen = screen;
        this.error = error;
        this.refresh = refresh;
        this.commit = commit;
        this.confirm = confirm;
    }

    /**
     * Checks run in order: the base page is refused first, then any page with incoming links, and
     * only then is confirmation requested.
     */
    void removePage(MapPage page) {
        CartographyDefinition book = ClientMapEditorState.cartography();
        if (book.basePageId().equals(page.id())) {
            error.accept(Component.translatable("screen.veiled.cartography.remove_base_page_blocked")
                    .getString());
            return;
        }
        if (!incomingLinks(page.id()).isEmpty()) {
            error.accept(Component.translatable(
                            "screen.veiled.cartography.remove_page_linked",
                            page.displayName())
                    .getString());
            // Refreshes after the linked-page error so the screen shows the new state.
            refresh.run();
            return;
        }
        confirm.accept("screen.veiled.cartography.remove_page", new MapEditorAction.RemovePage(page.id()));
    }

    /**
     * Collects OpenPage hotspots on other pages that target pageId; hotspots on the page itself
     * are skipped, so a page that links only to itself counts as unlinked.
     */
    List<MapHotspot> incomingLinks(String pageId) {
        return ClientMapEditorState.cartography().pages().stream()
                .filter(page -> !page.id().equals(pageId))
                .flatMap(page -> page.hotspots().stream())
                .filter(hotspot -> hotspot.action() instanceof MapHotspotAction.OpenPage link
                        && link.pageId().equals(pageId))
                .toList();
    }

    void inspectIncomingLinks(MapPage page) {
        // Choosing an entry focuses its hotspot in the editor only when a hotspot id is given; a
        // null id does nothing.
        Minecraft.getInstance().gui.setScreen(new CartographyLinksScreen(screen,
                (pageId, hotspotId) -> {
                    if (hotspotId != null) {
                        ClientMapEditorState.cartographyFocus().direct(ClientMapEditorState.view(),
                                new CartographyIssueTarget(pageId, hotspotId, "hotspots"));
                    }
                }, page.displayName()));
    }

    void confirmRedirect(String pageId, String destinationId) {
        CartographyDefinition book = ClientMapEditorState.cartography();
        MapPage removed = book.page(pageId);
        MapPage destination = book.page(destinationId);
        // Does nothing when either page is missing or the page would be redirected to itself.
        if (removed == null || destination == null || pageId.equals(destinationId)) return;
        List<String> details = new ArrayList<>();
        // Unlike incomingLinks, this scan also includes hotspots on the page being removed.
        for (MapPage sourcePage : book.pages()) {
            for (MapHotspot hotspot : sourcePage.hotspots()) {
                if (hotspot.action() instanceof MapHotspotAction.OpenPage link
                        && link.pageId().equals(pageId)) {
                    // The shown focus is clamped into the destination's pixel range, for example
                    // (300, 20) on a 128 by 96 page becomes (127, 20).
                    MapPoint focus = new MapPoint(
                            Math.clamp(link.focus().x(), 0.0, destination.width() - 1),
                            Math.clamp(link.focus().y(), 0.0, destination.height() - 1));
                    details.add("• " + sourcePage.displayName() + " / " + hotspot.label()
                            + " → " + destination.displayName() + " at "
                            + (int) focus.x() + ", " + (int) focus.y());
                }
            }
        }
        // The body is the translated summary with the link count, followed by one line per
        // redirected hotspot.
        Component body = Component.translatable(
                        "screen.veiled.cartography.redirect_summary",
                        removed.displayName(), destination.displayName(), details.size())
                .copy().append("\n").append(Component.literal(String.join("\n", details)));
        // Either answer returns to the editor screen, but only a confirmation commits; the dialog
        // does not pause the game.
        Minecraft.getInstance().gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) commit.accept(new MapEditorAction.RedirectRemovePage(pageId, destinationId));
            Minecraft.getInstance().gui.setScreen(screen);
        }, Component.translatable("screen.veiled.cartography.redirect_incoming_links"), body) {
            @Override public boolean isPauseScreen() {
                return false;
            }
        });
    }
}
