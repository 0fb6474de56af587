/*
 * Turns map-editor actions into edits of the draft's cartography definition, which is the book of
 * map pages. Most actions build a replacement definition inside editCartography, or a replacement
 * page through editPage. editCartography then runs it through owner.mutate, so each action is
 * checked by the session document and becomes one undoable step. World-brush actions hand off to
 * the owner's worldBrush, which paints back through the same editPage path. Region capture takes
 * two calls, and the first corner is stored per player between them.
 */
package net.dornerex.veiled.map.authoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no draft state of its own apart from the pending corners, and reads the owner's
 * worldBrush, terrainPainter, session and mutate whenever they are needed.
 */
final class MapEditorCartographyCommands {
    private final MapEditorService owner;
    private final EditorRuntimeRegistry editorWorlds;

    MapEditorCartographyCommands(MapEditorService owner) {
        this.owner = owner;
        // The editor-world registry is read once from the owner here, and each world-bound action
        // checks it with requireCurrent before touching the draft.
        this.editorWorlds = owner.editorWorlds;
    }

    /**
     * Drops any half-finished two-corner capture for this player, so their next second-corner call
     * fails its region check.
     */
    void clearCorner(UUID actor) {
        cartographyCorners.remove(actor);
    }

    /**
     * Takes the session only for the brush cases; every other case looks its session up again
     * through owner.mutate or owner.session. Actions that read the admin's position or level call
     * requireCurrent first, so a player outside the current editor world cannot sample coordinates
     * or terrain from it.
     */
    void apply(ServerPlayer admin, MapEditorSession current, MapEditorAction action) {
        switch (action) {
            case MapEditorAction.StartWorldBrush value -> {
                editorWorlds.requireCurrent(admin);
                current.workspace().requireEditable();
                owner.worldBrush.start(admin, current, value);
            }
            case MapEditorAction.ControlWorldBrush value -> {
                editorWorlds.requireCurrent(admin);
                current.workspace().requireEditable();
                // The brush is given a callback and not a finished edit, so each paint stroke it
                // reports later goes through editPage, is validated, and becomes its own undo step
                // on the named page.
                owner.worldBrush.control(admin, current, value.command(), paint ->
                        editPage(admin, paint.pageId(), page -> CartographyEdits.drawing(page,
                                new MapDrawing(page.drawing().pixels()
                                        .paint(paint.spans(), page.width(), page.height()), page.drawing().elements()))));
            }
            case MapEditorAction.CreateMap ignored -> owner.mutate(admin, draft -> {
                editorWorlds.requireCurrent(admin);
                // A map can only be created when none exists yet; changing an existing map goes
                // through the other actions.
                if (draft.cartography() != null) throw CartographyValidator.invalid("settings");
                // The new book has one page, "base", whose projection is built from the admin's
                // current X and Z, an empty drawing, no elements and no hotspots.
                draft.setCartography(new CartographyDefinition("base", false, CartographyDefinition.PageFallback.BASE_PAGE,
                        List.of(new MapPage("base", Component.translatable("screen.veiled.map.base").getString(),
                                512, 512, new MapProjection(admin.getX(), admin.getZ(), 256, 256, 1, 1),
                                MapDrawing.empty(), List.of(), List.of()))));
            });
            // Disabling sets the cartography to null, and this skips editCartography's validation,
            // so it works even when no map exists.
            case MapEditorAction.DisableMap ignored -> owner.mutate(admin, draft -> draft.setCartography(null));
            case MapEditorAction.AddPage value -> editCartography(admin, book -> {
                var next = CartographyEdits.addPage(book, value.pageId(), value.displayName());
                // Without a projection the page keeps whatever addPage created. With one, the page
                // is rebuilt at once with the requested size and projection and empty content, and
                // this still counts as a single edit.
                return value.projection() == null ? next : CartographyEdits.replacePage(next,
                        new MapPage(value.pageId(), value.displayName(), value.width(), value.height(),
                                value.projection(), MapDrawing.empty(), List.of(), List.of()));
            });
            case MapEditorAction.RemovePage value -> editCartography(admin, book ->
                    CartographyEdits.removePage(book, value.pageId()));
            case MapEditorAction.RedirectRemovePage value -> editCartography(admin, book ->
                    CartographyEdits.redirectAndRemovePage(book, value.pageId(), value.destinationPageId()));
            case MapEditorAction.MoveMapPage value -> editCartography(admin, book ->
                    CartographyEdits.movePage(book, value.pageId(), value.index()));
            case MapEditorAction.DuplicateMapPage value -> editCartography(admin, book ->
                    CartographyEdits.duplicatePage(book, value.sourcePageId(), value.pageId(), value.name()));
            case MapEditorAction.RenamePage value -> editPage(admin, value.pageId(),
                    page -> CartographyEdits.rename(page, value.name()));
            // The three settings cases each rebuild the definition with one field swapped and copy
            // the rest from the current book; editCartography's validation then decides whether,
            // for example, the new base page id is acceptable.
            case MapEditorAction.SetBasePage value -> editCartography(admin, book ->
                    new CartographyDefinition(value.pageId(), book.automaticPageSelection(), book.fallback(),
                            book.pages(), book.palette()));
            case MapEditorAction.SetMapSettings value -> editCartography(admin, book ->
                    new CartographyDefinition(book.basePageId(), value.automaticSelection(), value.fallback(),
                            book.pages(), book.palette()));
            case MapEditorAction.SetMapPalette value -> editCartography(admin, book ->
                    new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(),
                            book.pages(), value.colors()));
            case MapEditorAction.SetPageProjection value -> editPage(admin, value.pageId(),
                    page -> CartographyEdits.projection(page, value.projection()));
            case MapEditorAction.SetPageDimensions value -> editCartography(admin, book ->
                    CartographyEdits.resize(book, value));
            case MapEditorAction.EditPageWindow value -> editCartography(admin, book ->
                    CartographyEdits.editWindow(book, value));
            case MapEditorAction.AddMapElement value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.editElement(page, value.element().id(), value.element(), false));
            case MapEditorAction.PaintMapPixels value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.drawing(page, new MapDrawing(page.drawing().pixels()
                            .paint(value.spans(), page.width(), page.height()), page.drawing().elements())));
            case MapEditorAction.PaintMapTerrain value -> {
                editorWorlds.requireCurrent(admin);
                // The level is read outside the edit so the terrain sampled is the admin's current
                // world. The painter then turns it into pixel spans for this page's size.
                var level = admin.level();
                editPage(admin, value.pageId(), page -> {
                    var spans = owner.terrainPainter.paintSurface(level, page, value.coverage());
                    return CartographyEdits.drawing(page, new MapDrawing(page.drawing().pixels()
                            .paint(spans, page.width(), page.height()), page.drawing().elements()));
                });
            }
            case MapEditorAction.ReplaceMapElement value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.editElement(page, value.element().id(), value.element(), true));
            case MapEditorAction.RemoveMapElement value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.editElement(page, value.elementId(), null, true));
            case MapEditorAction.AddMapHotspot value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.editHotspot(page, value.hotspot().id(), value.hotspot(), false));
            case MapEditorAction.AddReciprocalMapHotspot value -> editCartography(admin, book -> {
                // Both hotspots must open pages, and the reverse hotspot must lead back to the
                // source page. Any other pair is rejected before anything is written.
                if (!(value.hotspot().action() instanceof MapHotspotAction.OpenPage forward)
                        || !(value.reverse().action() instanceof MapHotspotAction.OpenPage returned)
                        || !value.pageId().equals(returned.pageId()))
                    throw CartographyValidator.invalid("action");
                var source = CartographyEdits.requirePage(book, value.pageId());
                // Book is reassigned so the destination lookup sees the forward hotspot. When the
                // destination is the source page itself, both hotspots end up on it rather than
                // the second write dropping the first.
                book = CartographyEdits.replacePage(book, CartographyEdits.editHotspot(source,
                        value.hotspot().id(), value.hotspot(), false));
                var destination = CartographyEdits.requirePage(book, forward.pageId());
                return CartographyEdits.replacePage(book, CartographyEdits.editHotspot(destination,
                        value.reverse().id(), value.reverse(), false));
            });
            case MapEditorAction.ReplaceMapHotspot value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.editHotspot(page, value.hotspot().id(), value.hotspot(), true));
            case MapEditorAction.RemoveMapHotspot value -> editPage(admin, value.pageId(), page ->
                    CartographyEdits.editHotspot(page, value.hotspotId(), null, true));
            case MapEditorAction.SetPageWorldRegions value -> {
                editorWorlds.requireCurrent(admin);
                editPage(admin, value.pageId(), page -> CartographyEdits.regions(page, value.regions()));
            }
            // Copies the source page's pixels as they are and maps each element through
            // CartographyEdits.copy, replacing the target page's whole drawing. Its projection,
            // size and hotspots stay as they were.
            case MapEditorAction.CopyMapDrawing value -> editCartography(admin, book -> CartographyEdits.replacePage(book,
                    CartographyEdits.drawing(CartographyEdits.requirePage(book, value.pageId()), new MapDrawing(
                            CartographyEdits.requirePage(book, value.sourcePageId()).drawing().pixels(),
                            CartographyEdits.requirePage(book, value.sourcePageId()).drawing().elements().stream()
                                    .map(CartographyEdits::copy).toList()))));
            case MapEditorAction.CaptureMapCorner value -> captureMapCorner(admin, value);
            // Only cartography actions reach this dispatcher, so any other action type is a caller
            // error.
            default -> throw new IllegalArgumentException("Not a cartography action");
        }
    }

    /**
     * Ties a stored first corner to the session, page and region it was captured for.
     */
    private record CapturedCorner(UUID sessionId, String pageId, String regionId, BlockPos position) {}
    /**
     * Keyed by player UUID, so each player has at most one pending first corner, and a new first
     * call overwrites it.
     */
    private final Map<UUID, CapturedCorner> cartographyCorners = new HashMap<>();

    /**
     * The first call records the admin's block position. The second call must match the same
     * session, page and region, and it builds an axis-aligned region from the two positions.
     */
    void captureMapCorner(ServerPlayer admin, MapEditorAction.CaptureMapCorner action) {
        editorWorlds.requireCurrent(admin);
        var current = owner.session(admin);
        current.workspace().requireEditable();
        var book = current.document().draft().cartography();
        // The region id is checked on both calls, so a bad id never leaves a pending corner
        // behind.
        if (book == null || !CartographyValidator.validId(action.regionId()))
            throw CartographyValidator.invalid("region");
        CartographyEdits.requirePage(book, action.pageId());
        if (action.first()) {
            cartographyCorners.put(admin.getUUID(), new CapturedCorner(
                    current.sessionId(), action.pageId(), action.regionId(), admin.blockPosition()));
            return;
        }
        // The pending corner is removed before it is compared, so a mismatched second call
        // discards it and the capture must start again.
        var first = cartographyCorners.remove(admin.getUUID());
        if (first == null || !first.sessionId().equals(current.sessionId())
                || !first.pageId().equals(action.pageId()) || !first.regionId().equals(action.regionId()))
            throw CartographyValidator.invalid("region");
        var a = first.position();
        var b = admin.blockPosition();
        // Uses the smaller coordinates as the inclusive minimum and the larger plus one as the
        // exclusive maximum. For example, corners (10,64,5) and (3,70,8) give min (3,64,5) and max
        // (11,71,9), so both corner blocks are inside.
        var region = new MapWorldRegion(action.regionId(), action.name(),
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1,
                action.priority());
        // Appends the region to a copy of the page's list; duplicate-id handling is left to the
        // document's validation.
        editPage(admin, action.pageId(), page -> {
            var regions = new ArrayList<>(page.worldRegions());
            regions.add(region);
            return CartographyEdits.regions(page, regions);
        });
    }

    /**
     * Looks the page up in the current book, applies the edit to it, and swaps the result back in.
     * An unknown page id fails in requirePage before the edit runs.
     */
    void editPage(ServerPlayer admin, String pageId, UnaryOperator<MapPage> edit) {
        editCartography(admin, book -> CartographyEdits.replacePage(book,
                edit.apply(CartographyEdits.requirePage(book, pageId))));
    }

    void editCartography(ServerPlayer admin, UnaryOperator<CartographyDefinition> edit) {
        owner.mutate(admin, draft -> {
            // Page edits need an existing map, so they fail here after DisableMap or before
            // CreateMap.
            if (draft.cartography() == null) throw CartographyValidator.invalid("pages");
            var replacement = edit.apply(draft.cartography());
            // Validation runs against the live document's current cartography before the draft
            // copy is changed. A rejected edit throws out of the mutation and leaves the document
            // as it was.
            owner.session(admin).document().validateCartographyMutation(replacement);
            draft.setCartography(replacement);
        });
    }
}
