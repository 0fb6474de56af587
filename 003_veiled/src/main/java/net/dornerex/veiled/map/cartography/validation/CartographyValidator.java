/*
 * Checks a cartography book of map pages and collects errors and warnings, each tagged with a
 * dotted path such as "cartography.pages[2].hotspots[0].id". The private validate walks every page
 * in turn: its settings, then its drawing elements, hotspots and world regions, then whole-book
 * checks. The public static rules for ids, points, bounds, elements, hotspots and regions are what
 * validate applies to each item, and they can also be called on their own. requireValid and
 * requireValidMutation throw a MapCompilationException when the report is not valid. The mutation
 * path passes the previous book so that items reused by identity are not checked again.
 */
package net.dornerex.veiled.map.cartography.validation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.persistence.MapJson;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;

public final class CartographyValidator {
    /**
     * Runs in publication mode with no previous book, so the identity sets stay empty and every
     * item is checked; the clipped, reverse, overlap, unreachable and size checks apply only in
     * this mode.
     */
    public ValidationReport validate(CartographyDefinition book) {
        return validate(book, null, true);
    }

    /**
     * A null book yields a report with no issues; when publication is false, previous is used only
     * to skip pages, elements and hotspots carried over unchanged.
     */
    private ValidationReport validate(CartographyDefinition book, CartographyDefinition previous, boolean publication) {
        var issues = new ArrayList<ValidationIssue>();
        if (book == null) return new ValidationReport(issues);
        if (book.pages().isEmpty() || book.pages().size() > 64) error(issues, "pages", "cartography.pages");
        if (book.fallback() == null) error(issues, "settings", "cartography.fallback");
        // The palette may hold at most 64 entries; each key must be non-blank text of up to 80
        // characters and each value must have its top 8 bits all set, so 0xFF336699 passes while
        // 0x80336699 fails.
        if (book.palette().size() > 64
                || book.palette().entrySet().stream().anyMatch(entry -> !text(entry.getKey(), 80) || (entry.getValue() >>> 24) != 0xFF))
            error(issues, "settings", "cartography.palette");
        // Page ids seen so far, used to catch duplicates and later to confirm that basePageId
        // names a page whose id passed validId.
        var ids = new HashSet<String>();
        for (int i = 0; i < book.pages().size(); i++) {
            var page = book.pages().get(i);
            var path = "cartography.pages[" + i + "]";
            if (page == null) {
                error(issues, "pages", path);
                continue;
            }
            // validId runs first, so an invalid id is reported without being added and cannot also
            // be flagged as a duplicate.
            if (!validId(page.id()) || !ids.add(page.id())) error(issues, "id", path + ".id");
            // A page object identical to the previous book's page with the same id is skipped
            // after its id check; its id still counts toward duplicate and base checks.
            if (!publication && previous != null && previous.page(page.id()) == page) continue;
            var old = previous == null ? null : previous.page(page.id());
            // Entries carried over by identity from an equally sized previous page are not revalidated.
            var editedArtwork = Collections.<MapElement>newSetFromMap(new IdentityHashMap<>());
            // Old elements are trusted only when the page size is unchanged, because a resize
            // could leave them outside the new bounds.
            if (!publication && old != null && old.drawing() != null && old.width() == page.width() && old.height() == page.height())
                editedArtwork.addAll(old.drawing().elements());
            var editedHotspots = Collections.<MapHotspot>newSetFromMap(new IdentityHashMap<>());
            if (!publication && old != null && old.width() == page.width() && old.height() == page.height()) editedHotspots.addAll(old.hotspots());
            if (!text(page.displayName(), 80)) error(issues, "name", path + ".displayName");
            if (page.width() < 1 || page.height() < 1 || page.width() > 8192 || page.height() > 8192)
                error(issues, "dimensions", path);
            if (page.projection() == null) error(issues, "projection", path + ".projection");
            else if (!validProjection(page.projection())) error(issues, "projection", path + ".projection");
            if (book.automaticPageSelection() && page.worldRegions().isEmpty()) warning(issues, "page_no_regions", path + ".worldRegions");
            if (page.drawing() == null) {
                error(issues, "drawing", path + ".drawing");
                // Without a drawing, the page's elements, hotspots and regions are not examined at
                // all.
                continue;
            }
            // Pixels are rechecked only for a new page, a replaced pixel object or changed
            // dimensions.
            if ((old == null || old.drawing().pixels() != page.drawing().pixels()
                    || old.width() != page.width() || old.height() != page.height())
                    && !page.drawing().pixels().inside(page.width(), page.height()))
                error(issues, "drawing", path + ".drawing.pixels");
            if (page.drawing().elements().size() > 2048) error(issues, "elements", path + ".drawing.elements");
            // One id set spans the page's elements, hotspots and regions, so ids must be unique
            // across all three kinds on a page but may repeat on other pages.
            var elementIds = new HashSet<String>();
            for (int j = 0; j < page.drawing().elements().size(); j++) {
                var element = page.drawing().elements().get(j);
                var elementPath = path + ".drawing.elements[" + j + "]";
                // Carried-over elements skip the shape check but still take part in the
                // duplicate-id check below; a null element is reported and then skipped.
                var valid = editedArtwork.contains(element) || validElement(page, element);
                if (!valid) error(issues, "element", elementPath);
                if (element == null) continue;
                if (!elementIds.add(element.id())) error(issues, "id", elementPath + ".id");
                if (publication && valid && points(element).stream().anyMatch(point -> !inside(page, point))) warning(issues, "clipped", elementPath);
            }
            if (page.hotspots().size() > 256) error(issues, "hotspots", path + ".hotspots");
            for (int j = 0; j < page.hotspots().size(); j++) {
                var hotspot = page.hotspots().get(j);
                var hotspotPath = path + ".hotspots[" + j + "]";
                // A hotspot must pass validHotspot and every polygon point must lie within this
                // page, unless it is carried over unchanged; a null hotspot is reported and then
                // skipped.
                if (!editedHotspots.contains(hotspot) && (!validHotspot(hotspot) || hotspot.polygon().stream().anyMatch(point -> !inside(page, point))))
                    error(issues, "polygon", hotspotPath);
                if (hotspot == null) continue;
                if (!elementIds.add(hotspot.id())) error(issues, "id", hotspotPath + ".id");
                // Only OpenPage actions are accepted; the target is looked up in the whole book
                // and the focus must fall inside the target page's bounds.
                if (hotspot.action() instanceof MapHotspotAction.OpenPage link) {
                    var target = book.page(link.pageId());
                    if (target == null) error(issues, "link", hotspotPath + ".action.pageId");
                    else {
                        if (!inside(target, link.focus())) error(issues, "focus", hotspotPath + ".action.focus");
                        // If page A links to B but no hotspot on B opens A, the link on A gets a
                        // reverse warning.
                        if (publication && target.hotspots().stream().noneMatch(reverse -> reverse != null
                                && reverse.action() instanceof MapHotspotAction.OpenPage back && Objects.equals(page.id(), back.pageId())))
                            warning(issues, "reverse", hotspotPath);
                    }
                } else error(issues, "action", hotspotPath + ".action");
            }
            if (page.worldRegions().size() > 128) error(issues, "regions", path + ".worldRegions");
            for (int j = 0; j < page.worldRegions().size(); j++) {
                var region = page.worldRegions().get(j);
                var regionPath = path + ".worldRegions[" + j + "]";
                if (!validRegion(region)) error(issues, "region", regionPath);
                if (region == null) continue;
                if (!elementIds.add(region.id())) error(issues, "id", regionPath + ".id");
                var collided = false;
                // Compare against every region listed before this one; stop at the first overlap.
                search:
                for (int p = 0; publication && p <= i; p++) {
                    var peers = book.pages().get(p).worldRegions();
                    var limit = p == i ? j : peers.size();
                    for (int r = 0; r < limit; r++) {
                        if (peers.get(r) != null && region.priority() == peers.get(r).priority() && region.overlaps(peers.get(r))) {
                            var peerPath = "cartography.pages[" + p + "].worldRegions[" + r + "]";
                            if (issues.stream().noneMatch(issue -> issue.code().equals("cartography.overlap") && issue.path().equals(peerPath)))
                                warning(issues, "overlap", peerPath);
                            collided = true;
                            break search;
                        }
                    }
                }
                // The current region gets at most one overlap warning, however many earlier
                // regions it overlaps.
                if (collided) warning(issues, "overlap", regionPath);
            }
        }
        if (!ids.contains(book.basePageId())) error(issues, "base", "cartography.basePageId");
        else if (publication) {
            // Pages not reachable from the base page through OpenPage links are warned about, one
            // warning per page.
            var reachable = reachablePages(book);
            for (int i = 0; i < book.pages().size(); i++) {
                if (!reachable.contains(book.pages().get(i).id()))
                    warning(issues, "unreachable", "cartography.pages[" + i + "]");
            }
        }
        if (book.automaticPageSelection() && book.pages().stream().allMatch(page -> page.worldRegions().isEmpty()))
            warning(issues, "no_regions", "cartography.automaticPageSelection");
        // The serialized size is measured only when no errors exist. The book is serialized with
        // MapJson, and its UTF-8 byte length must not exceed 4194304 (4 MiB).
        if (publication && issues.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR)
                && MapJson.create().toJson(book).getBytes(StandardCharsets.UTF_8).length > 4194304)
            error(issues, "size", "cartography");
        return new ValidationReport(issues);
    }

    /**
     * The regex must match the whole string and "+" requires at least one character, so ids are 1
     * to 80 ASCII letters, digits, underscores or hyphens.
     */
    public static boolean validId(String id) {
        return id != null && id.length() <= 80 && id.matches("[a-zA-Z0-9_-]+");
    }

    /**
     * Breadth-first walk over OpenPage links starting at the base page. An id is marked visited
     * before its page is looked up, so missing targets also appear in the result: base "a" linking
     * to "b" and "ghost" yields {a, b, ghost}. Returns an unmodifiable copy, which is empty when
     * the base page is missing.
     */
    public static Set<String> reachablePages(CartographyDefinition book) {
        var visited = new HashSet<String>();
        if (book == null || book.page(book.basePageId()) == null) return visited;
        var pending = new ArrayDeque<String>();
        pending.add(book.basePageId());
        while (!pending.isEmpty()) {
            var id = pending.remove();
            if (!visited.add(id)) continue;
            var page = book.page(id);
            if (page == null) continue;
            for (var hotspot : page.hotspots()) {
                if (hotspot == null || !(hotspot.action() instanceof MapHotspotAction.OpenPage link)) continue;
                var target = link.pageId();
                if (target != null) pending.add(target);
            }
        }
        return Set.copyOf(visited);
    }

    /**
     * Double.isFinite rejects NaN and infinities; both coordinates must lie within ±8192.
     */
    public static boolean validPoint(MapPoint point) {
        return point != null && Double.isFinite(point.x()) && Double.isFinite(point.y())
                && Math.abs(point.x()) <= 8192.0 && Math.abs(point.y()) <= 8192.0;
    }

    /**
     * Bounds are closed, so on a 100x50 page the point (100, 50) is inside and (100.5, 0) is not.
     */
    public static boolean inside(MapPage page, MapPoint point) {
        return page != null && validPoint(point) && point.x() >= 0 && point.y() >= 0 && point.x() <= page.width() && point.y() <= page.height();
    }

    public static boolean validProjection(MapProjection value) {
        return value != null && value.valid();
    }

    /**
     * The switch lists only Label, so any other element kind needs a case here and in points. Zoom
     * must satisfy 0 ≤ minimum ≤ maximum ≤ 32, and the category may be empty but not null or
     * longer than 80 characters.
     */
    public static boolean validElement(MapElement element) {
        if (element == null || !validId(element.id())) return false;
        return switch (element) {
            case MapElement.Label label -> validPoint(label.position()) && text(label.text(), 256)
                    && label.style().category() != null && label.style().category().length() <= 80
                    && Double.isFinite(label.style().minimumZoom()) && Double.isFinite(label.style().maximumZoom())
                    && label.style().minimumZoom() >= 0 && label.style().maximumZoom() >= label.style().minimumZoom()
                    && label.style().maximumZoom() <= 32.0;
        };
    }

    /**
     * Adds a page-bounds check on every point the element is anchored to.
     */
    public static boolean validElement(MapPage page, MapElement element) {
        return validElement(element)
                && points(element).stream().allMatch(point -> inside(page, point));
    }

    /**
     * Returns the anchor points used for bounds checks; callers pass only non-null elements, as
     * validElement and the valid flag in validate ensure.
     */
    public static List<MapPoint> points(MapElement element) {
        return switch (element) {
            case MapElement.Label label -> List.of(label.position());
        };
    }

    /**
     * The focus is checked here only for range and finiteness; that it lies inside the target page
     * is checked in validate. The polygon may hold at most 64 points, each valid, and must pass
     * MapPolygons.valid.
     */
    public static boolean validHotspot(MapHotspot value) {
        return value != null && validId(value.id()) && text(value.label(), 80)
                && value.polygon() != null && value.polygon().size() <= 64
                && value.polygon().stream().allMatch(CartographyValidator::validPoint) && MapPolygons.valid(value.polygon())
                && value.action() instanceof MapHotspotAction.OpenPage action && validId(action.pageId()) && validPoint(action.focus());
    }

    /**
     * Strict min < max on all three axes rejects zero-thickness boxes. An empty footprint is
     * allowed; otherwise its y values are compared against the Z bounds, so with X in [0,10] and Z
     * in [0,5] the point (10,5) passes and (10,6) fails. The footprint must also be a valid,
     * orthogonal polygon of at most 64 points.
     */
    public static boolean validRegion(MapWorldRegion region) {
        return region != null && validId(region.id()) && text(region.name(), 80)
                && region.minX() < region.maxX() && region.minY() < region.maxY() && region.minZ() < region.maxZ()
                && (region.footprint().isEmpty() || region.footprint().size() <= 64
                && region.footprint().stream().allMatch(p -> Double.isFinite(p.x()) && Double.isFinite(p.y())
                && p.x() >= region.minX() && p.x() <= region.maxX() && p.y() >= region.minZ() && p.y() <= region.maxZ())
                && MapPolygons.valid(region.footprint()) && MapPolygons.orthogonal(region.footprint()));
    }

    public static void requireValid(CartographyDefinition book) {
        var report = new CartographyValidator().validate(book);
        if (!report.valid()) throw new MapCompilationException(report.issues());
    }

    /**
     * previous must be non-null because it is read directly below. Carried-over hotspots skip the
     * focus check, so after any page is resized every link into it is rechecked: shrinking a page
     * from 512 to 256 wide makes a link focused at x=300 throw "focus".
     */
    public static void requireValidMutation(CartographyDefinition previous, CartographyDefinition book) {
        var report = new CartographyValidator().validate(book, previous, false);
        if (!report.valid()) throw new MapCompilationException(report.issues());
        for (var target : book.pages()) {
            var old = previous.page(target.id());
            if (old == null || (old.width() == target.width() && old.height() == target.height())) continue;
            for (var source : book.pages()) {
                for (var hotspot : source.hotspots()) {
                    if (hotspot.action() instanceof MapHotspotAction.OpenPage link
                            && target.id().equals(link.pageId()) && !inside(target, link.focus())) throw invalid("focus");
                }
            }
        }
    }

    public static void requireValidProjection(MapProjection projection) {
        if (!validProjection(projection)) throw invalid("projection");
    }

    public static void requireValidElement(MapElement element) {
        if (!validElement(element)) throw invalid("element");
    }

    /**
     * Builds a single-error exception with an empty path, for checks made outside a book where no
     * location applies.
     */
    public static MapCompilationException invalid(String code) {
        return new MapCompilationException(new ValidationIssue(IssueSeverity.ERROR, "cartography." + code, ""));
    }

    /**
     * Whitespace-only strings fail; the length is counted in UTF-16 code units.
     */
    private static boolean text(String value, int max) {
        return value != null && !value.isBlank() && value.length() <= max;
    }

    // The issue list is capped; once full, a new error replaces the last entry.
    private static void error(List<ValidationIssue> issues, String code, String path) {
        if (issues.size() >= 128) issues.removeLast();
        issues.add(new ValidationIssue(IssueSeverity.ERROR, "cartography." + code, path));
    }

    /**
     * Once the list reaches 128 entries, warnings are dropped, while errors still replace the last
     * entry, so errors win over later warnings.
     */
    private static void warning(List<ValidationIssue> issues, String code, String path) {
        if (issues.size() < 128) issues.add(new ValidationIssue(IssueSeverity.WARNING, "cartography." + code, path));
    }
}
