/*
 * Picks the page to show on opening: automatic selection tries matching regions first, then the
 * fallback rule decides.
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.Comparator;
import java.util.Optional;

/** Deterministic selection of the page shown when a map is opened. */
public final class MapPageResolver {
	private MapPageResolver() {}

	public static String resolveOnOpen(
		CartographyDefinition book, String lastPageId, double x, double y, double z
	) {
		if (book.automaticPageSelection()) {
			// Reversing the comparator puts the highest containing-region priority first. Because
			// false sorts before true, lastPageId wins a tie, and after that the smallest id does.
			Optional<MapPage> matching = book.pages().stream()
				.filter(page -> page.worldRegions().stream().anyMatch(region -> region.contains(x, y, z)))
				.min(Comparator
					.comparingInt((MapPage page) -> page.worldRegions().stream()
						.filter(region -> region.contains(x, y, z)).mapToInt(MapWorldRegion::priority).max()
						.orElse(Integer.MIN_VALUE)).reversed()
					.thenComparing(page -> !page.id().equals(lastPageId))
					.thenComparing(MapPage::id));
			if (matching.isPresent()) return matching.get().id();
		}
		// LAST_OPENED uses the base page when lastPageId is null or names no page.
		return book.fallback() == CartographyDefinition.PageFallback.LAST_OPENED
				&& lastPageId != null && book.page(lastPageId) != null
			? lastPageId
			: book.basePageId();
	}
}
