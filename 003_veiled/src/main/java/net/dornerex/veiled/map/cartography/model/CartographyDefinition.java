package net.dornerex.veiled.map.cartography.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable authored definition of a multi-page map item.
 *
 * @param basePageId Page used when no other page is selected.
 * @param automaticPageSelection Whether pages are selected by matching world regions.
 * @param fallback Fallback behavior when automatic selection matches no page.
 * @param pages Immutable page table.
 * @param palette Named drawing colors.
 */
public record CartographyDefinition(
	String basePageId, boolean automaticPageSelection, PageFallback fallback, List<MapPage> pages,
	Map<String, Integer> palette
) {
	/**
	 * A null palette becomes an empty map. Pages and palette are copied, so later changes to the
	 * caller's collections do not show here.
	 */
	public CartographyDefinition { pages = List.copyOf(pages); palette = palette == null ? Map.of() : Map.copyOf(palette); }
	public CartographyDefinition(String basePageId, boolean automaticPageSelection, PageFallback fallback, List<MapPage> pages) {
		this(basePageId, automaticPageSelection, fallback, pages, Map.of());
	}

	public enum PageFallback { BASE_PAGE, LAST_OPENED }

	/**
	 * Linear scan that returns the first page with a matching id, or null when none matches.
	 */
	public MapPage page(String id) {
		return pages.stream().filter(page -> Objects.equals(page.id(), id)).findFirst().orElse(null);
	}
}
