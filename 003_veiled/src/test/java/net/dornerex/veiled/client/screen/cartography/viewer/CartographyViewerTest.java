/*
 * Checks the two lists the map viewer and browser build from.
 * CartographyValidationCache.invalidPages marks pages with errors, keyed by an identity string and
 * a revision. CartographyCatalogueModel folds the versions of one map family into a single row.
 * The helpers build 64×64 pages with a unit projection and the given drawing, and wrap them in a
 * definition whose fallback is the base page.
 */
package net.dornerex.veiled.client.screen.cartography.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.network.view.cartography.CartographyCatalogueEntry;
import org.junit.jupiter.api.Test;

/** Page marks and catalogue rows the map viewer and browser build their lists from. */
class CartographyViewerTest {
    static MapPage page(String id, MapDrawing drawing) {
        return new MapPage(id, "Page " + id, 64, 64, new MapProjection(0, 0, 0, 0, 1, 1), drawing, List.of(), List.of());
    }

    static CartographyDefinition book(MapPage... pages) {
        return new CartographyDefinition("a", false, CartographyDefinition.PageFallback.BASE_PAGE, List.of(pages));
    }

    @Test
    void onlyPagesWithErrorsAreMarkedAndTheMarksHoldUntilTheRevisionChanges() {
        String identity = UUID.randomUUID().toString();
        // "b" is also unreachable from the base page, which is only a warning.
        CartographyDefinition broken = book(page("a", MapDrawing.empty()), page("b", MapDrawing.empty()), page("c", null));
        // Of the three pages, only "c", whose drawing is null, counts as an error.
        assertEquals(Set.of("c"), CartographyValidationCache.invalidPages(identity, 1, broken));
        CartographyDefinition mended = book(page("a", MapDrawing.empty()), page("c", MapDrawing.empty()));
        // With the same identity and revision 1, the cached marks are returned although the mended
        // definition has no error. Moving to revision 2 recomputes them as empty, and a new
        // identity recomputes the broken definition.
        assertEquals(Set.of("c"), CartographyValidationCache.invalidPages(identity, 1, mended));
        assertEquals(Set.of(), CartographyValidationCache.invalidPages(identity, 2, mended));
        assertEquals(Set.of("c"), CartographyValidationCache.invalidPages(UUID.randomUUID().toString(), 2, broken));
    }

    static final MapFamilyKey FAMILY = new MapFamilyKey(UUID.randomUUID(), "pub", "harbour");

    /**
     * Each version shares FAMILY, carries the label "v" plus its sequence, and may be flagged
     * preferred. The entry named "loose" has no family.
     */
    static CartographyCatalogueEntry version(String id, long sequence, boolean preferred) {
        return new CartographyCatalogueEntry(id, "harbour", "Harbour", null, true, true, false, true, FAMILY, "v" + sequence, sequence, preferred);
    }

    @Test
    void familyVersionsShareOneRowThatCyclesFromTheShownVersionAndKeepsTheChoice() {
        CartographyCatalogueModel model = new CartographyCatalogueModel();
        CartographyCatalogueEntry loose = new CartographyCatalogueEntry("loose", "moor", "Moor", null, true, true, false, true);
        CartographyCatalogueEntry v1 = version("h1", 1, false), v2 = version("h2", 2, true), v3 = version("h3", 3, false);
        model.update(List.of(v1, loose, v3, v2));
        // The family shows only its preferred version, v2, next to the loose entry. versions()
        // lists the family by descending sequence: 3, 2, 1.
        assertEquals(List.of(v2, loose), model.rows(""));
        assertEquals(List.of(v3, v2, v1), model.versions(v2));
        // Cycling from v2 moves to v1, the next in that list, and a blank filter behaves like an
        // empty one. Cycling from v1 wraps around to v3.
        model.nextVersion(v2);
        assertEquals(List.of(v1, loose), model.rows(" "));
        model.nextVersion(v1);
        assertEquals(v3, model.rows("").getFirst());
        // The chosen v3 survives an update that drops v2. The filter "V3" matches the "v3" label
        // regardless of case, and "moor" matches the loose entry.
        model.update(List.of(v3, v1, loose));
        assertEquals(List.of(v3), model.rows("V3"));
        assertEquals(List.of(loose), model.rows("moor"));
        // Once the chosen v3 is gone, the row falls back to the preferred v2.
        model.update(List.of(v1, v2));
        assertEquals(List.of(v2), model.rows(""));
    }
}
