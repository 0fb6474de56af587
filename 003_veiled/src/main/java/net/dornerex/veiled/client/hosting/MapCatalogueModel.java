/*
 * Turns remote families and local releases into list rows: one row per family, then local releases
 * that no family contains. A per-family choice picks each family's row, falling back to the
 * recommended release and then to the first listed one.
 */
package net.dornerex.veiled.client.hosting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;

public final class MapCatalogueModel {
	private List<MapFamily> families = List.of();
	private List<MapRelease> unindexed = List.of();
	/**
	 * Keyed by family key and kept across update, so a choice survives a refresh; if the chosen
	 * release disappears, rows falls back.
	 */
	private final Map<MapFamilyKey, MapRelease> chosen = new HashMap<>();

	public void update(List<MapFamily> remote, List<MapRelease> local) {
		// A local release counts as unindexed only if it equals no release in any remote family.
		this.unindexed = local.stream().filter(l -> remote.stream().flatMap(f -> f.releases().stream()).noneMatch(v -> v.release().equals(l))).toList();
		this.families = List.copyOf(remote);
	}

	public List<MapRelease> rows() {
		return Stream.concat(families.stream().map(f -> f.releases().stream().filter(v -> v.release().equals(chosen.get(f.key()))).findFirst()
				.or(() -> recommended(f)).orElse(f.releases().getFirst()).release()), unindexed.stream()).toList();
	}

	/**
	 * Only releases whose declared compatibility equals the current host's are considered;
	 * preferred wins first, then the higher publication sequence.
	 */
	public static Optional<IndexedMapRelease> recommended(MapFamily family) {
		return family.releases().stream()
				.filter(v -> v.release().compatibility().equals(HostCompatibility.current(v.release().compatibility().requiredStemIds())))
				.max(Comparator.comparing(IndexedMapRelease::preferred)
						.thenComparingLong(IndexedMapRelease::publicationSequence));
	}

	public MapFamily family(MapRelease release) {
		return families.stream().filter(f -> f.releases().stream().anyMatch(v -> v.release().equals(release))).findFirst().orElse(null);
	}

	public void choose(MapFamily family, MapRelease release) {
		if (family.releases().stream().noneMatch(v -> v.release().equals(release)))
			throw new IllegalArgumentException("Foreign release");
		// Rejects a release that is not part of the family, so chosen never points outside it.
		chosen.put(family.key(), release);
	}

	public String label(MapRelease release) {
		MapFamily family = family(release);
		// Unknown releases show "Local" plus up to the first 8 characters of the id, so an id of
		// "abc" gives "Local abc".
		return family == null ? "Local " + release.releaseId().substring(0, Math.min(8, release.releaseId().length()))
				: family.releases().stream().filter(v -> v.release().equals(release)).findFirst().orElseThrow().versionLabel();
	}
}
