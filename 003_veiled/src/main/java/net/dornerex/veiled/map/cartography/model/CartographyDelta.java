/*
 * Computes and replays a page-level splice between two definitions. between() walks the pages of
 * the after definition and skips any page equal to its old version. For each changed page it
 * records where the elements first differ, how many old elements to drop, the replacement
 * elements, a pixel difference and which other parts changed. apply() rebuilds each changed page
 * from the before definition by splicing elements and either patching or keeping pixels, hotspots
 * and regions, then lists pages in pageIds order. apply() expects the same before definition that
 * between() read.
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;

/**
 * Compact splice delta between two cartography definitions.
 * 
 * @param pageIds Ordered IDs of pages within this delta.
 * @param changes Per-page changes; {@link PixelLayer} bitmaps are stored as a difference against
 * the previous layer, and elements as the replacement for the changed range between an unchanged prefix and suffix.
 */
public record CartographyDelta(
	String basePageId, boolean automaticPageSelection, CartographyDefinition.PageFallback fallback,
	List<String> pageIds, List<PageChange> changes, Map<String, Integer> palette
) {
	public CartographyDelta { pageIds = List.copyOf(pageIds); changes = List.copyOf(changes); palette = Map.copyOf(palette); }
	public CartographyDelta(String basePageId, boolean automaticPageSelection, CartographyDefinition.PageFallback fallback,
		List<String> pageIds, List<PageChange> changes) {
		this(basePageId, automaticPageSelection, fallback, pageIds, changes, Map.of());
	}

	/**
	 * prefix is the index where old and new elements first differ, and removed is how many old
	 * elements the replacement elements in page take the place of.
	 */
	public record PageChange(MapPage page, int prefix, int removed, boolean hotspotsChanged, boolean regionsChanged,
		boolean pixelsChanged) {}

	public static CartographyDelta between(CartographyDefinition before, CartographyDefinition after) {
		ArrayList<PageChange> changes = new ArrayList<>();
		for (MapPage page : after.pages()) {
			MapPage old = before.page(page.id());
			// Unchanged pages get no entry; apply() keeps them from its before map.
			if (page.equals(old)) continue;
			List<MapElement> a = old == null ? List.of() : old.drawing().elements();
			List<MapElement> b = page.drawing().elements();
			// Example: a=[p,q,r,s], b=[p,x,s] gives prefix 1, then suffix 1 (s matches s, while r
			// and x differ), so removed is 4-1-1=2 and the replacement is [x].
			int prefix = 0, suffix = 0;
			while (prefix < Math.min(a.size(), b.size()) && a.get(prefix).equals(b.get(prefix))) prefix++;
			// The suffix is bounded by the shorter list minus the prefix, so the two never
			// overlap: with a=[p,p] and b=[p], the prefix is 1 and the suffix stays 0.
			while (suffix < Math.min(a.size(), b.size()) - prefix
				&& a.get(a.size() - 1 - suffix).equals(b.get(b.size() - 1 - suffix))) suffix++;
			// A new page is compared with an empty layer, so its difference carries the whole
			// bitmap.
			PixelLayer pixels = page.drawing().pixels()
				.difference(old == null ? PixelLayer.empty() : old.drawing().pixels());
			MapDrawing drawing = new MapDrawing(pixels, b.subList(prefix, b.size() - suffix));
			// For a new page every flag is true, so apply() never reads hotspots, regions or
			// pixels from a missing old page.
			changes.add(new PageChange(CartographyEdits.drawing(page, drawing), prefix,
				a.size() - prefix - suffix, old == null || !page.hotspots().equals(old.hotspots()),
				old == null || !page.worldRegions().equals(old.worldRegions()),
				old == null || !page.drawing().pixels().equals(old.drawing().pixels())));
		}
		// pageIds lists every page of after, in order, so apply() drops pages that exist only in
		// before.
		return new CartographyDelta(after.basePageId(), after.automaticPageSelection(), after.fallback(),
			after.pages().stream().map(MapPage::id).toList(), changes, after.palette());
	}

	public CartographyDefinition apply(CartographyDefinition before) {
		LinkedHashMap<String, MapPage> pages = new LinkedHashMap<>();
		before.pages().forEach(page -> pages.put(page.id(), page));
		for (PageChange change : changes) {
			MapPage old = pages.get(change.page().id());
			// Clearing [prefix, prefix+removed) and then inserting at prefix turns [p,q,r,s] into
			// [p,s] and then into [p,x,s].
			ArrayList<MapElement> elements = new ArrayList<>(old == null ? List.of() : old.drawing().elements());
			elements.subList(change.prefix(), change.prefix() + change.removed()).clear();
			elements.addAll(change.prefix(), change.page().drawing().elements());
			MapPage page = change.page();
			// Name, size and projection always come from the delta page, whatever the flags say.
			pages.put(page.id(), new MapPage(page.id(), page.displayName(), page.width(), page.height(),
				page.projection(), new MapDrawing(change.pixelsChanged()
					? (old == null ? PixelLayer.empty() : old.drawing().pixels()).patch(page.drawing().pixels())
					: Objects.requireNonNull(old).drawing().pixels(), elements),
				change.hotspotsChanged() ? page.hotspots() : Objects.requireNonNull(old).hotspots(),
				change.regionsChanged() ? page.worldRegions() : Objects.requireNonNull(old).worldRegions()));
		}
		// requireNonNull throws when a listed id is neither in before nor among the changes.
		return new CartographyDefinition(basePageId, automaticPageSelection, fallback,
			pageIds.stream().map(id -> Objects.requireNonNull(pages.get(id))).toList(), palette);
	}
}
