/*
 * Converts a list of map families to and from a schema-3 JSON object whose "families" array holds
 * each family's key, display name and indexed releases. Encoding hands each release body to
 * VersionedCatalogueJson.releaseJson and the key to the shared Gson instance; decoding reverses
 * this through StrictJson.decode and VersionedCatalogueJson.decodeRelease. Decoding demands an
 * exact field set at each of its three levels, rejects repeated family keys and more than
 * FAMILY_COUNT families, and reports every failure as IOException.
 */
package net.dornerex.veiled.hosting.catalogue.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;

public final class MapFamilyJson {
    private MapFamilyJson() {
    }

    /**
     * Always writes schema 3, the only value decode accepts, so output of encode is readable by
     * decode provided each release body passes decodeRelease.
     */
    public static JsonObject encode(final List<MapFamily> families) {
        final JsonObject root = new JsonObject();
        root.addProperty("schema", 3);
        final JsonArray values = new JsonArray();
        families.forEach(family -> values.add(encodeFamily(family)));
        root.add("families", values);
        return root;
    }

    /**
     * Each indexed release becomes an object with exactly the five names decode checks for, with
     * the release body nested under "release".
     */
    public static JsonObject encodeFamily(final MapFamily family) {
        final JsonObject value = new JsonObject();
        value.add("key", StrictJson.GSON.toJsonTree(family.key()));
        value.addProperty("displayName", family.displayName());
        final JsonArray releases = new JsonArray();
        family.releases().forEach(indexed -> {
            final JsonObject item = new JsonObject();
            item.add("release", VersionedCatalogueJson.releaseJson(indexed.release()));
            item.addProperty("versionLabel", indexed.versionLabel());
            item.addProperty("publicationSequence", indexed.publicationSequence());
            item.addProperty("preferred", indexed.preferred());
            item.addProperty("expandedBytes", indexed.expandedBytes());
            releases.add(item);
        });
        value.add("releases", releases);
        return value;
    }

    /**
     * Walks the tree top-down, checking field names before reading values, so a misnamed or extra
     * field fails before any nested decoding runs.
     */
    public static List<MapFamily> decode(final JsonObject root) throws IOException {
        try {
            // The key set must match exactly, so an extra field or a missing "families" fails
            // here; a schema of 3.0 still passes because integer reads exact whole values.
            if (!root.keySet().equals(Set.of("schema", "families"))
                    || StrictJson.integer(root, "schema") != 3) {
                throw new IOException("Unsupported family catalogue schema");
            }
            final JsonArray families = root.getAsJsonArray("families");
            // A "families" value that is not an array throws ClassCastException inside
            // getAsJsonArray, which the catch below turns into IOException.
            if (families == null || families.size() > CatalogueIndexLimits.FAMILY_COUNT) {
                throw new IOException("Family count limit");
            }
            final ArrayList<MapFamily> result = new ArrayList<>();
            final HashSet<MapFamilyKey> keys = new HashSet<>();
            for (final JsonElement element : families) {
                // A non-object array member throws IllegalStateException here, also rewrapped by
                // the catch.
                final JsonObject value = element.getAsJsonObject();
                if (!value.keySet().equals(Set.of("key", "displayName", "releases"))) {
                    throw new IOException("Invalid family fields");
                }
                final MapFamilyKey key = StrictJson.decode(value.getAsJsonObject("key"), MapFamilyKey.class);
                // HashSet.add returns false on a second key equal to one already seen, so a repeat
                // anywhere in the array fails the whole document.
                if (!keys.add(key)) {
                    throw new IOException("Duplicate family");
                }
                final ArrayList<IndexedMapRelease> releases = new ArrayList<>();
                for (final JsonElement entry : value.getAsJsonArray("releases")) {
                    final JsonObject object = entry.getAsJsonObject();
                    if (!object.keySet().equals(Set.of("release", "versionLabel", "publicationSequence",
                            "preferred", "expandedBytes"))) {
                        throw new IOException("Invalid indexed release fields");
                    }
                    // Gson's getAsBoolean would turn a string such as "true" into a boolean, so
                    // the primitive must be a real JSON boolean before it is read.
                    if (!object.get("preferred").isJsonPrimitive()
                            || !object.getAsJsonPrimitive("preferred").isBoolean()) {
                        throw new IOException("Invalid preference");
                    }
                    releases.add(new IndexedMapRelease(
                            VersionedCatalogueJson.decodeRelease(object.getAsJsonObject("release")),
                            object.get("versionLabel").getAsString(),
                            StrictJson.integer(object, "publicationSequence"),
                            object.get("preferred").getAsBoolean(),
                            StrictJson.integer(object, "expandedBytes")
                    ));
                }
                // Releases keep their array order; the release list is handed to MapFamily as
                // built.
                result.add(new MapFamily(key, value.get("displayName").getAsString(), releases));
            }
            // The returned list is unmodifiable.
            return List.copyOf(result);
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid family catalogue", exception);
        }
    }
}
