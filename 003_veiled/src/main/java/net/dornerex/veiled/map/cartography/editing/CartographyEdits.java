package net.dornerex.veiled.map.cartography.editing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;

/// Immutable cartography operations applied by map setup edits.
///
/// Every method returns a new value and leaves its inputs unchanged.
public final class CartographyEdits {
    private CartographyEdits() {
    }

    /// Returns a page or fails when it is absent.
    ///
    /// @param book the definition to search
    /// @param id the page id to find
    /// @return the page with the id
    public static MapPage requirePage(CartographyDefinition book, String id) {
        // Every lookup below goes through this method, so an unknown id fails with the "link"
        // error before anything is copied.
        var page = book.page(id);
        if (page == null)
            throw CartographyValidator.invalid("link");
        return page;
    }

    /// Replaces one page and preserves the hierarchy settings.
    ///
    /// @param book the definition that owns the page
    /// @param replacement the id addresses the page to replace
    /// @return a definition whose page list holds the replacement value
    public static CartographyDefinition replacePage(CartographyDefinition book, MapPage replacement) {
        var pages = new ArrayList<>(book.pages());
        // The replacement keeps the old page's position in the list.
        int index = pages.indexOf(requirePage(book, replacement.id()));
        pages.set(index, replacement);
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(), pages,
                book.palette());
    }

    /// Appends an empty map inherited from the base page.
    ///
    /// @param book the definition that owns the new page
    /// @param id the id of the appended page
    /// @param name the display name of the appended page
    /// @return a definition whose page list appends the empty page
    public static CartographyDefinition addPage(CartographyDefinition book, String id, String name) {
        // A duplicate id is rejected first. The new page copies the base page's size and
        // projection but starts with no drawing content, hotspots or world regions.
        if (book.page(id) != null)
            throw CartographyValidator.invalid("id");
        var base = requirePage(book, book.basePageId());
        var pages = new ArrayList<>(book.pages());
        pages.add(new MapPage(id, name, base.width(), base.height(), base.projection(),
                MapDrawing.empty(), List.of(), List.of()));
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(), pages,
                book.palette());
    }

    /// Removes a page unless a hotspot on another page still references it.
    ///
    /// The base page cannot be removed either.
    ///
    /// @param book the definition that owns the page
    /// @param id the id of the page to remove
    /// @return a definition whose page list omits the removed page
    public static CartographyDefinition removePage(CartographyDefinition book, String id) {
        requirePage(book, id);
        // The base page can never be removed. Only links from other pages block removal; a page
        // that links to itself can still be removed.
        if (id.equals(book.basePageId()) || book.pages().stream()
                .filter(page -> !page.id().equals(id)).flatMap(page -> page.hotspots().stream())
                .anyMatch(hotspot -> hotspot.action() instanceof MapHotspotAction.OpenPage action
                        && action.pageId().equals(id)))
            throw CartographyValidator.invalid("incoming");
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(),
                book.pages().stream().filter(page -> !page.id().equals(id)).toList(), book.palette());
    }

    /// Redirects incoming links, migrates their focuses, and removes one page.
    ///
    /// Each incoming focus is clamped into the destination, so the redirected
    /// hotspot validates without a separate repair step.
    ///
    /// @param book the definition that owns both pages
    /// @param id the id of the page to remove
    /// @param destinationId the id of the page receiving the redirected links
    /// @return a definition with redirected links and without the removed page
    public static CartographyDefinition redirectAndRemovePage(CartographyDefinition book, String id,
            String destinationId) {
        requirePage(book, id);
        var destination = requirePage(book, destinationId);
        // The destination is looked up before this check, so an unknown destination fails with
        // "link" first. The base page cannot be removed, and a page cannot be redirected to
        // itself.
        if (id.equals(book.basePageId()) || id.equals(destinationId))
            throw CartographyValidator.invalid("incoming");
        var pages = new ArrayList<MapPage>();
        for (var page : book.pages()) {
            // The removed page's own hotspots are discarded along with it.
            if (page.id().equals(id))
                continue;
            var hotspots = page.hotspots().stream().map(hotspot -> {
                if (!(hotspot.action() instanceof MapHotspotAction.OpenPage link) || !link.pageId().equals(id))
                    return hotspot;
                // Focus is clamped to [0, size - 1] of the destination. For example, x 300 on a
                // destination 256 wide becomes 255. Links to other pages are left unchanged.
                double x = Math.clamp(link.focus().x(), 0.0,
                        destination.width() - 1);
                double y = Math.clamp(link.focus().y(), 0.0,
                        destination.height() - 1);
                return new MapHotspot(hotspot.id(), hotspot.label(), hotspot.polygon(), hotspot.priority(),
                        new MapHotspotAction.OpenPage(destinationId, new MapPoint(x, y)));
            }).toList();
            pages.add(new MapPage(page.id(), page.displayName(), page.width(), page.height(), page.projection(),
                    page.drawing(), hotspots, page.worldRegions()));
        }
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(),
                pages, book.palette());
    }

    /// Moves one page to an explicit index.
    ///
    /// @param book the definition that owns the page
    /// @param id the id of the moved page
    /// @param index the target index within the page list
    /// @return a definition whose page list places the page at `index`
    public static CartographyDefinition movePage(CartographyDefinition book, String id, int index) {
        var pages = new ArrayList<>(book.pages());
        var page = requirePage(book, id);
        // Bounds are checked against the size before removal, so the highest valid index places
        // the page last. For example, with 3 pages, moving the first page to index 2 leaves it at
        // the end.
        if (index < 0 || index >= pages.size())
            throw CartographyValidator.invalid("pages");
        // remove(Object) drops the first element equal to the page.
        pages.remove(page);
        pages.add(index, page);
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(), pages,
                book.palette());
    }

    /// Duplicates a page with fresh drawing, hotspot, and world-region ids.
    ///
    /// Links to the source page are rewritten to the duplicate, so the copy
    /// stays self-contained.
    ///
    /// @param book the definition that owns both pages
    /// @param sourceId the id of the page to copy
    /// @param id the id of the duplicate page
    /// @param name the display name of the duplicate page
    /// @return a definition inserting the duplicate after the source page
    public static CartographyDefinition duplicatePage(CartographyDefinition book, String sourceId, String id,
            String name) {
        // A duplicate id is rejected before the source is looked up.
        if (book.page(id) != null)
            throw CartographyValidator.invalid("id");
        var source = requirePage(book, sourceId);
        // These casts require every hotspot on the source page to carry an OpenPage action. Links
        // back to the source are pointed at the copy, and other links keep their target and focus.
        var hotspots = source.hotspots().stream().map(
                h -> new MapHotspot(UUID.randomUUID().toString(), h.label(), h.polygon(), h.priority(),
                        new MapHotspotAction.OpenPage(
                                ((MapHotspotAction.OpenPage) h.action()).pageId().equals(sourceId) ? id
                                        : ((MapHotspotAction.OpenPage) h.action()).pageId(),
                                ((MapHotspotAction.OpenPage) h.action()).focus())))
                .toList();
        // World regions keep their bounds, priority and footprint; only their ids are regenerated.
        var regions = source.worldRegions().stream()
                .map(r -> new MapWorldRegion(UUID.randomUUID().toString(), r.name(), r.minX(), r.minY(), r.minZ(),
                        r.maxX(), r.maxY(), r.maxZ(), r.priority(), r.footprint()))
                .toList();
        var pages = new ArrayList<>(book.pages());
        int index = pages.indexOf(source);
        // The copy is inserted directly after the source. The same pixels value is passed on,
        // while every element gets a fresh id through copy.
        pages.add(index + 1, new MapPage(id, name, source.width(), source.height(), source.projection(),
                new MapDrawing(source.drawing().pixels(),
                        source.drawing().elements().stream().map(CartographyEdits::copy).toList()),
                hotspots, regions));
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(), pages,
                book.palette());
    }

    /// Returns a page with a changed display name.
    ///
    /// @param page the page to name
    /// @param name the new display name
    /// @return a page whose only change is its name
    public static MapPage rename(MapPage page, String name) {
        return new MapPage(page.id(), name, page.width(), page.height(), page.projection(), page.drawing(),
                page.hotspots(), page.worldRegions());
    }

    /// Resizes one page and migrates its content.
    ///
    /// `PRESERVE` keeps every raw coordinate while only the bounds change;
    /// `RESAMPLE` scales the pixels, projection, labels, and hotspots together;
    /// any other mode keeps coordinates and drops labels and hotspots that fall
    /// outside the new bounds.
    ///
    /// @param book the definition that owns the page
    /// @param action the requested dimension change
    /// @return a definition with the resized page and migrated content
    public static CartographyDefinition resize(CartographyDefinition book,
            MapEditorAction.SetPageDimensions action) {
        var page = requirePage(book, action.pageId());
        int width = action.width(), height = action.height();
        // Bounds are checked before the mode is read, so they apply to PRESERVE as well. A failure
        // here is an IllegalArgumentException, not a validator error.
        if (width < 1 || height < 1 || width > 8192 || height > 8192)
            throw new IllegalArgumentException("Page dimensions must be between 1 and 8192");
        // PRESERVE returns early. Content outside the new bounds is kept, and links into this page
        // are not touched.
        if (action.mode() == MapEditorAction.SetPageDimensions.Mode.PRESERVE)
            return replacePage(book, new MapPage(page.id(), page.displayName(), width, height,
                    page.projection(), page.drawing(), page.hotspots(), page.worldRegions()));
        boolean resample = action.mode() == MapEditorAction.SetPageDimensions.Mode.RESAMPLE;
        // For example, resampling a width of 256 to 512 gives sx 2.0. Other modes use 1, so
        // `point` is the identity and only the bound filters below change anything.
        double sx = resample ? (double) width / page.width() : 1, sy = resample ? (double) height / page.height() : 1;
        UnaryOperator<MapPoint> point = p -> new MapPoint(p.x() * sx, p.y() * sy);
        // This switch has only the Label case and no default, so adding an element type breaks
        // compilation here and in the filter, move and copy.
        var elements = page.drawing().elements().stream().<MapElement>map(element -> switch (element) {
            case MapElement.Label label -> new MapElement.Label(label.id(), point.apply(label.position()),
                    label.text(), label.color(), label.style());
        }).filter(element -> switch (element) {
            // Only the upper bound is tested, and a coordinate equal to the width or height is
            // kept.
            case MapElement.Label label -> label.position().x() <= width && label.position().y() <= height;
        }).toList();
        // A hotspot is dropped entirely if any single vertex exceeds the new bounds.
        var hotspots = page.hotspots().stream().map(h -> new MapHotspot(h.id(), h.label(),
                h.polygon().stream().map(point).toList(), h.priority(), h.action()))
                        .filter(h -> h.polygon().stream()
                                .allMatch(p -> p.x() <= width && p.y() <= height))
                        .toList();
        var projection = page.projection();
        // Offset, scale and shear are multiplied by the same per-axis factors as the pixels, so
        // world positions follow the bitmap; the origin stays the same. For example, scaleX 1.5
        // with sx 2 becomes 3.0.
        if (resample)
            projection = new MapProjection(projection.originX(), projection.originZ(), projection.offsetX() * sx,
                    projection.offsetY() * sy, projection.scaleX() * sx, projection.scaleY() * sy,
                    projection.shearX() * sx, projection.shearY() * sy);
        var resized = new MapPage(page.id(), page.displayName(), width, height, projection,
                new MapDrawing(page.drawing().pixels().resize(width, height, sx, sy), elements), hotspots,
                page.worldRegions());
        // Links from every page, including this one, are rescaled with the same factors. They are
        // then clamped to [0, width] and [0, height], which is wider than the size - 1 bound used
        // when redirecting.
        var next = replacePage(book, resized);
        // Links into the resized page get their focus scaled and clamped to the new bounds.
        return new CartographyDefinition(next.basePageId(), next.automaticPageSelection(), next.fallback(), next
                .pages().stream().map(source -> hotspots(source, source.hotspots()
                        .stream().map(
                                h -> h.action() instanceof MapHotspotAction.OpenPage link
                                        && link.pageId().equals(page.id())
                                        ? new MapHotspot(h.id(), h.label(), h.polygon(), h.priority(),
                                                new MapHotspotAction.OpenPage(link.pageId(),
                                                        new MapPoint(Math.clamp(point.apply(link.focus()).x(), 0d, width),
                                                                Math.clamp(point.apply(link.focus()).y(), 0d, height))))
                                        : h)
                        .toList()))
                .toList(), book.palette());
    }

    /// Applies an atomic whole-window operation to one page.
    ///
    /// The drawing is cropped to the window while the projection is translated
    /// by its origin, so map-space points keep their world anchor.
    ///
    /// @param book the definition that owns the page
    /// @param action the id addresses both the page and the target window
    /// @return a definition with the windowed page
    public static CartographyDefinition editWindow(CartographyDefinition book,
            MapEditorAction.EditPageWindow action) {
        var old = requirePage(book, action.pageId());
        var window = action.window();
        var projection = old.projection();
        // The offset is reduced by the window's top-left corner. For example, offsetX 40 with
        // window left 10 gives 30. Scale and shear are unchanged.
        projection = new MapProjection(projection.originX(), projection.originZ(),
                projection.offsetX() - window.left(), projection.offsetY() - window.top(),
                projection.scaleX(), projection.scaleY(), projection.shearX(), projection.shearY());
        var elements = new ArrayList<MapElement>();
        for (var element : old.drawing().elements()) {
            // This cast assumes Label is the only element type.
            var label = (MapElement.Label) element;
            var shifted = new MapElement.Label(label.id(), window.translate(label.position()), label.text(),
                    label.color(), label.style());
            // This page has the window's bounds and serves only as the reference for the inside
            // test. It is rebuilt for each label.
            var base = new MapPage(old.id(), old.displayName(), window.width(), window.height(), projection,
                    new MapDrawing(old.drawing().pixels().window(window), List.of()), List.of(),
                    old.worldRegions());
            // An outside label aborts the whole edit with "drawing" unless discardOutside is set,
            // in which case only that label is dropped.
            if (!CartographyValidator.inside(base, shifted.position())) {
                if (!action.discardOutside())
                    throw CartographyValidator.invalid("drawing");
                continue;
            }
            elements.add(shifted);
        }
        // The hotspot list here is empty because this page only provides bounds for the focus and
        // polygon checks; the final page receives the rebuilt hotspots.
        var resized = new MapPage(old.id(), old.displayName(), window.width(), window.height(), projection,
                new MapDrawing(old.drawing().pixels().window(window), elements), List.of(),
                old.worldRegions());
        var result = new ArrayList<MapPage>();
        for (var page : book.pages()) {
            var hotspots = new ArrayList<MapHotspot>();
            for (var hotspot : page.hotspots()) {
                var polygon = hotspot.polygon();
                // Only polygons on the windowed page are translated, since other pages use their
                // own coordinates.
                if (page.id().equals(old.id()))
                    polygon = polygon.stream().map(window::translate).toList();
                var hotspotAction = hotspot.action();
                // Links from any page into the windowed page are translated. An outside focus
                // either fails with "focus" or is clamped to [0, window size].
                if (hotspotAction instanceof MapHotspotAction.OpenPage link && link.pageId().equals(old.id())) {
                    var focus = window.translate(link.focus());
                    if (!CartographyValidator.inside(resized, focus)) {
                        if (!action.discardOutside())
                            throw CartographyValidator.invalid("focus");
                        focus = new MapPoint(Math.clamp(focus.x(), 0d,
                                window.width()), Math.clamp(focus.y(), 0d, window.height()));
                    }
                    hotspotAction = new MapHotspotAction.OpenPage(link.pageId(), focus);
                }
                // Polygons on the windowed page must lie fully inside it, while polygons on other
                // pages only need each vertex to pass validPoint.
                boolean ok = page.id().equals(old.id()) ? polygon.stream()
                        .allMatch(p -> CartographyValidator.inside(resized, p))
                        : polygon.stream().allMatch(CartographyValidator::validPoint);
                if (!ok) {
                    // discardOutside drops only hotspots on the windowed page; an invalid polygon
                    // on any other page always aborts.
                    if (action.discardOutside() && page.id().equals(old.id()))
                        continue;
                    throw CartographyValidator.invalid("polygon");
                }
                hotspots.add(new MapHotspot(hotspot.id(), hotspot.label(), polygon, hotspot.priority(),
                        hotspotAction));
            }
            result.add(page.id().equals(old.id()) ? new MapPage(resized.id(), resized.displayName(),
                    resized.width(), resized.height(), resized.projection(), resized.drawing(), hotspots,
                    old.worldRegions()) : new MapPage(page.id(), page.displayName(), page.width(),
                            page.height(), page.projection(), page.drawing(), hotspots,
                            page.worldRegions()));
        }
        return new CartographyDefinition(book.basePageId(), book.automaticPageSelection(), book.fallback(), result,
                book.palette());
    }

    /// Returns a page with a changed projection.
    ///
    /// @param page the page to project
    /// @param value the replacement projection
    /// @return a page whose only change is its projection
    public static MapPage projection(MapPage page, MapProjection value) {
        return new MapPage(page.id(), page.displayName(), page.width(), page.height(), value, page.drawing(),
                page.hotspots(), page.worldRegions());
    }

    /// Returns a page with a replaced element list and unchanged pixels.
    ///
    /// @param page the page whose element list is replaced
    /// @param elements the replacement element list
    /// @return a page whose only change is its elements
    public static MapPage elements(MapPage page, List<MapElement> elements) {
        return drawing(page, new MapDrawing(page.drawing().pixels(), elements));
    }

    /// Returns a page with a changed drawing and unchanged surrounding values.
    ///
    /// @param page the page whose drawing changes
    /// @param drawing the replacement drawing
    /// @return a page whose only change is its drawing
    public static MapPage drawing(MapPage page, MapDrawing drawing) {
        return new MapPage(page.id(), page.displayName(), page.width(), page.height(), page.projection(), drawing,
                page.hotspots(), page.worldRegions());
    }

    /// Returns a page with a changed hotspot list and unchanged surrounding values.
    ///
    /// @param page the page whose hotspots change
    /// @param hotspots the replacement hotspot list
    /// @return a page whose only change is its hotspots
    public static MapPage hotspots(MapPage page, List<MapHotspot> hotspots) {
        return new MapPage(page.id(), page.displayName(), page.width(), page.height(), page.projection(),
                page.drawing(), hotspots, page.worldRegions());
    }

    /// Returns a page with a changed world-region list and unchanged surrounding values.
    ///
    /// @param page the page whose world regions change
    /// @param regions the replacement world-region list
    /// @return a page whose only change is its world regions
    public static MapPage regions(MapPage page, List<MapWorldRegion> regions) {
        return new MapPage(page.id(), page.displayName(), page.width(), page.height(), page.projection(),
                page.drawing(), page.hotspots(), regions);
    }

    /// Replaces or appends an object by id; null removes an existing object.
    ///
    /// @param source the objects the edit applies to
    /// @param idOf the accessor that reads each object id
    /// @param id the id addressing the edited object
    /// @param value the replacement value, or null to remove
    /// @param replace whether an existing object must be replaced
    /// @return the edited object list
    private static <T> List<T> editById(List<T> source, Function<T, String> idOf, String id, T value,
            boolean replace) {
        // Working on a copy leaves the source list unchanged. If ids repeat, the last match is the
        // one edited.
        var changed = new ArrayList<>(source);
        int index = -1;
        for (int i = 0; i < changed.size(); i++)
            if (idOf.apply(changed.get(i)).equals(id))
                index = i;
        // && binds tighter than ||, so replacing requires an existing id and appending requires an
        // absent one. Removal therefore needs replace set to true, because otherwise index stays
        // -1.
        if (replace && index < 0 || !replace && index >= 0)
            throw CartographyValidator.invalid("id");
        if (value == null)
            changed.remove(index);
        else if (replace)
            changed.set(index, value);
        else
            changed.add(value);
        return changed;
    }

    /// Replaces or appends a drawing element; null removes an existing element.
    ///
    /// @param page the page whose drawing changes
    /// @param id the id addressing the edited element
    /// @param value the replacement element, or null to remove
    /// @param replace whether an existing element must be replaced
    /// @return a page whose drawing applies the edit
    public static MapPage editElement(MapPage page, String id, MapElement value, boolean replace) {
        return elements(page, editById(page.drawing().elements(), MapElement::id, id, value, replace));
    }

    /// Replaces or appends a hotspot; null removes an existing hotspot.
    ///
    /// @param page the page whose hotspots change
    /// @param id the id addressing the edited hotspot
    /// @param value the replacement hotspot, or null to remove
    /// @param replace whether an existing hotspot must be replaced
    /// @return a page whose hotspots apply the edit
    public static MapPage editHotspot(MapPage page, String id, MapHotspot value, boolean replace) {
        return hotspots(page, editById(page.hotspots(), MapHotspot::id, id, value, replace));
    }

    /// Translates a label by the supplied map-space delta.
    ///
    /// @param element the label to move
    /// @param dx the horizontal map-space delta, may be negative
    /// @param dy the vertical map-space delta, may be negative
    /// @return a copy at the translated position
    public static MapElement move(MapElement element, double dx, double dy) {
        // The deltas are added without any bounds check, so the moved label can end up outside the
        // page.
        UnaryOperator<MapPoint> move = point -> new MapPoint(point.x() + dx, point.y() + dy);
        return switch (element) {
            case MapElement.Label label -> new MapElement.Label(label.id(), move.apply(label.position()),
                    label.text(), label.color(), label.style());
        };
    }

    /// Returns an element with a fresh id.
    ///
    /// @param element the element to copy
    /// @return a structurally equal element with a new id
    public static MapElement copy(MapElement element) {
        // Only the id changes; position, text, color and style are kept.
        String id = UUID.randomUUID().toString();
        return switch (element) {
            case MapElement.Label label ->
                new MapElement.Label(id, label.position(), label.text(), label.color(), label.style());
        };
    }
}
