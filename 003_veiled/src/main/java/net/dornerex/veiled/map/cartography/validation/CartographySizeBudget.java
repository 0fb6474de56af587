/*
 * Estimates a definition's encoded size by serializing its header once and each page separately,
 * and caches page sizes by object identity between calls.
 */
package net.dornerex.veiled.map.cartography.validation;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.persistence.MapJson;

/// Audits encoded Cartography byte count without repeatedly serializing every page.
public final class CartographySizeBudget {
    /**
     * Replaced on each encodedSize call with entries for the current pages only, so pages no
     * longer in the book drop out.
     */
    private IdentityHashMap<MapPage, Integer> sizes = new IdentityHashMap<>();

    public void requireWithinLimit(CartographyDefinition book) {
        if (encodedSize(book) > CartographyLimits.DOCUMENT_BYTES) {
            throw CartographyValidator.invalid("size");
        }
    }

    public long encodedSize(CartographyDefinition book) {
        Gson json = MapJson.create();
        IdentityHashMap<MapPage, Integer> next = new IdentityHashMap<>();
        // The header is serialized with an empty page list, and a fixed 16 bytes is added.
        long bytes = json.toJson(new CartographyDefinition(
            book.basePageId(), book.automaticPageSelection(), book.fallback(), List.of(), book.palette()
        )).getBytes(StandardCharsets.UTF_8).length + 16;
        for (MapPage page: book.pages()) {
            Integer size = sizes.get(page);
            if (size == null) {
                String serialized = json.toJson(page);
                // Each line adds 4 bytes and 2 more are added at the end; for example, a 100-byte
                // page with two newlines counts 100 + 4 × 3 + 2 = 114.
                size = serialized.getBytes(StandardCharsets.UTF_8).length
                    + 4 * (1 + (int) serialized.chars().filter(c -> c == '\n').count()) + 2;
            }
            next.put(page, size);
            bytes += size;
        }
        sizes = next;
        return bytes;
    }
}
