/*
 * Decodes a bare JSON array of release descriptors into an unmodifiable list, checking that the
 * array holds at most RELEASE_COUNT rows, that each row is an object, and that no releaseId
 * repeats; the format of each row is resolved by VersionedCatalogueJson.decodeRelease.
 */
package net.dornerex.veiled.hosting.catalogue.json;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.dornerex.veiled.hosting.catalogue.release.MapRelease;

public final class MapReleaseIndexJson {
    private MapReleaseIndexJson() {
    }

    public static List<MapRelease> decode(final JsonElement root) throws IOException {
        if (!root.isJsonArray() || root.getAsJsonArray().size() > CatalogueIndexLimits.RELEASE_COUNT) {
            throw new IOException("Catalogue list limit");
        }
        final ArrayList<MapRelease> result = new ArrayList<>();
        final HashSet<String> identities = new HashSet<>();
        for (final JsonElement element : root.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                throw new IOException("Invalid catalogue row");
            }
            final MapRelease release = VersionedCatalogueJson.decodeRelease(element.getAsJsonObject());
            // Identity is the releaseId string alone, so two rows that differ only in other fields
            // still count as duplicates.
            if (!identities.add(release.releaseId())) {
                throw new IOException("Duplicate release identity");
            }
            result.add(release);
        }
        return List.copyOf(result);
    }
}
