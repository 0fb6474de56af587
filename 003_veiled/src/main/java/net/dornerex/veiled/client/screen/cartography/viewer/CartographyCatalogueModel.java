package net.dornerex.veiled.client.screen.cartography.viewer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;
import net.dornerex.veiled.network.view.cartography.CartographyCatalogueEntry;

/**
 * Rows of the published-map browser. The versions of one map family share a single row, which
 * shows the chosen version; entries without a family each have their own row.
 */
final class CartographyCatalogueModel {
    private List<CartographyCatalogueEntry> entries = List.of();
    /** Chosen version per family, by entry id; kept across updates while that version is listed. */
    private final Map<MapFamilyKey, String> chosen = new HashMap<>();

    void update(List<CartographyCatalogueEntry> next) {
        entries = List.copyOf(next);
        chosen.entrySet().removeIf(choice -> entries.stream().noneMatch(entry ->
                choice.getKey().equals(entry.family()) && entry.id().equals(choice.getValue())));
    }

    /**
     * One row per family and per family-less entry, in catalogue order. A row matches when the
     * query is empty or found, ignoring case, in its name, map id or version label.
     */
    List<CartographyCatalogueEntry> rows(String query) {
        String filter = query.strip().toLowerCase(Locale.ROOT);
        Map<Object, CartographyCatalogueEntry> rows = new LinkedHashMap<>();
        for (CartographyCatalogueEntry entry : entries) {
            if (entry.family() == null) rows.put(entry.id(), entry);
            else rows.putIfAbsent(entry.family(), current(entry.family()));
        }
        return rows.values().stream().filter(row -> filter.isEmpty()
                || row.displayName().toLowerCase(Locale.ROOT).contains(filter)
                || row.mapId().toLowerCase(Locale.ROOT).contains(filter)
                || row.versionLabel().toLowerCase(Locale.ROOT).contains(filter)).toList();
    }

    /** Moves the entry's family to its next older version, wrapping to the newest. */
    void nextVersion(CartographyCatalogueEntry entry) {
        if (entry.family() == null) return;
        List<CartographyCatalogueEntry> versions = family(entry.family());
        int index = versions.indexOf(current(entry.family()));
        chosen.put(entry.family(), versions.get((index + 1) % versions.size()).id());
    }

    /** Versions of the entry's family, newest publication first; just the entry without a family. */
    List<CartographyCatalogueEntry> versions(CartographyCatalogueEntry entry) {
        return entry.family() == null ? List.of(entry) : family(entry.family());
    }

    private List<CartographyCatalogueEntry> family(MapFamilyKey family) {
        List<CartographyCatalogueEntry> versions = new ArrayList<>();
        for (CartographyCatalogueEntry candidate : entries) {
            if (family.equals(candidate.family())) versions.add(candidate);
        }
        versions.sort(Comparator.comparingLong(CartographyCatalogueEntry::publicationSequence).reversed());
        return versions;
    }

    /** The chosen version, else the preferred one, else the newest. */
    private CartographyCatalogueEntry current(MapFamilyKey family) {
        List<CartographyCatalogueEntry> versions = family(family);
        String id = chosen.get(family);
        return versions.stream().filter(entry -> entry.id().equals(id)).findFirst()
                .or(() -> versions.stream().filter(CartographyCatalogueEntry::preferred).findFirst())
                .orElse(versions.getFirst());
    }
}
