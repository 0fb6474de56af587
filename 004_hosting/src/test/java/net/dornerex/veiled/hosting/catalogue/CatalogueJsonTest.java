/*
 * Checks that map releases, map families and release indexes survive a trip to JSON bytes and
 * back, that the strict decoders refuse any document off their contract, and that a bounded HTTP
 * response body gives up once it receives more bytes than its limit. The helpers feed one another:
 * v1 and v2 build two differently shaped releases, json turns a release into its JsonObject, and
 * bytes serialises any JSON through StrictJson.GSON as UTF-8. Each round trip therefore goes
 * through real bytes and StrictJson's parser, not just object copies.
 */
package net.dornerex.veiled.hosting.catalogue;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.json.BoundedHttpBody;
import net.dornerex.veiled.hosting.catalogue.json.MapFamilyJson;
import net.dornerex.veiled.hosting.catalogue.json.MapReleaseIndexJson;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaDescriptor;
import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import org.junit.jupiter.api.Test;

/** Catalogue documents as the server sends them, read back strictly. */
class CatalogueJsonTest {
    private static final String DIGEST = "a".repeat(64);

    /**
     * Builds a release with the given id, no preview file and a null final argument. The duplicate
     * index at 299 uses the same id "r1" twice.
     */
    private static MapRelease v1(String id) {
        return new MapRelease(id, "Manor", "Old house", 8, new InstalledMapSelection(DIGEST, "manor", 3, "manor_t", 2),
                4096, PackageArchiveTest.COMPATIBILITY, null);
    }

    private static MapRelease v2() {
        // The same 64-character hash is used three times: as the panorama reference, inside the
        // manifest path, and as that manifest file's declared digest.
        var panorama = "b".repeat(64);
        return new MapRelease("r2", "Manor", "", 8, new InstalledMapSelection(DIGEST, "manor", 3, "manor_t", 2), 4096,
                PackageArchiveTest.COMPATIBILITY, new PackageFile("preview/cartography.bin", 10, "c".repeat(64)),
                new PanoramaDescriptor(new MapPanoramaRef(panorama, 90.5F),
                        new PackageFile("payload/media/panoramas/" + panorama + "/manifest.json", 300, panorama)), 2);
    }

    private static byte[] bytes(Object json) {
        return StrictJson.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject json(MapRelease release) {
        return VersionedCatalogueJson.releaseJson(release);
    }

    @Test
    void releasesAndFamiliesSurviveTheirJson() throws IOException {
        // Each release is encoded, written to bytes, parsed strictly and decoded, and must come
        // back equal to the original.
        for (var release : List.of(v1("r1"), v2())) {
            assertEquals(release, VersionedCatalogueJson.decodeRelease(StrictJson.parse(bytes(json(release)))));
        }
        // The encoding of the plain v1 release carries no "format" property. Only v2 output is
        // given one, by wrongFormat at 285.
        assertFalse(json(v1("r1")).has("format"));

        // One family with a random key holds both releases, with different version labels,
        // numbers, flags and trailing values, so both entries must survive intact.
        var families = List.of(new MapFamily(new MapFamilyKey(UUID.randomUUID(), "dornerex", "manor"), "Manor",
                List.of(new IndexedMapRelease(v1("r1"), "1.0", 1, false, 9000), new IndexedMapRelease(v2(), "2.0", 2, true, 9100))));
        assertEquals(families, MapFamilyJson.decode(StrictJson.parse(bytes(MapFamilyJson.encode(families)))));

        var index = new JsonArray();
        index.add(json(v1("r1")));
        index.add(json(v2()));
        // The index is a bare JSON array of release objects. It is read through parseDocument
        // rather than parse, and must decode to the releases in the same order.
        assertEquals(List.of(v1("r1"), v2()), MapReleaseIndexJson.decode(StrictJson.parseDocument(bytes(index))));
    }

    @Test
    void anythingOffContractIsRejected() throws IOException {
        // Each variant changes exactly one thing in a valid encoding. The changes are an unknown
        // property, a missing capacity, a capacity of 2,147,483,648 (one more than
        // Integer.MAX_VALUE), an uppercase hash, and a format string the decoder must not accept.
        var unknown = json(v1("r1"));
        unknown.addProperty("extra", 1);
        var missing = json(v1("r1"));
        missing.remove("capacity");
        var overflow = json(v1("r1"));
        overflow.addProperty("capacity", 2_147_483_648L);
        var badHash = json(v1("r1"));
        badHash.getAsJsonObject("selection").addProperty("archiveSha256", "A".repeat(64));
        var wrongFormat = json(v2());
        wrongFormat.addProperty("format", "veiled-map-release-v3");
        for (var release : List.of(unknown, missing, overflow, badHash, wrongFormat)) {
            assertThrows(IOException.class, () -> VersionedCatalogueJson.decodeRelease(release));
        }
        // The same key twice in one object is refused by the parser itself, before any decoder
        // sees the object.
        assertThrows(IOException.class, () -> StrictJson.parse("{\"a\":1,\"a\":2}".getBytes(StandardCharsets.UTF_8)));
        // Byte 0xFF never occurs in valid UTF-8, so a key containing it must fail at parse time.
        assertThrows(IOException.class, () -> StrictJson.parse(new byte[] {'{', '"', (byte) 0xFF, '"', ':', '1', '}'}));

        var families = MapFamilyJson.encode(List.of(new MapFamily(new MapFamilyKey(UUID.randomUUID(), "dornerex", "manor"),
                "Manor", List.of(new IndexedMapRelease(v1("r1"), "1.0", 1, false, 9000)))));
        var family = families.getAsJsonArray("families").get(0).getAsJsonObject();
        var key = family.getAsJsonObject("key");
        // Only the case of catalogueId changes, yet decoding the families must fail, so the key's
        // id is compared or checked exactly as written.
        key.addProperty("catalogueId", key.get("catalogueId").getAsString().toUpperCase());
        assertThrows(IOException.class, () -> MapFamilyJson.decode(families));

        // Two identical entries in one index are refused as a duplicate.
        var duplicate = new JsonArray();
        duplicate.add(json(v1("r1")));
        duplicate.add(json(v1("r1")));
        assertThrows(IOException.class, () -> MapReleaseIndexJson.decode(duplicate));
        var oversized = new JsonArray();
        // The loop runs from 0 to 10,000 inclusive, adding 10,001 elements. Because the error
        // message must be the list limit, the length check has to fire before the null elements
        // are examined.
        for (int i = 0; i <= 10_000; i++) oversized.add(JsonNull.INSTANCE);
        assertEquals("Catalogue list limit", assertThrows(IOException.class, () -> MapReleaseIndexJson.decode(oversized)).getMessage());
    }

    @Test
    void responseBodyStopsAtItsLimit() {
        // The limit is 4 bytes. After 3 and then 2 bytes (5 in total) the body must cancel its
        // subscription, and the future still fails after onComplete, with an IOException wrapped
        // in the ExecutionException.
        var body = new BoundedHttpBody(4);
        var cancelled = new boolean[1];
        body.onSubscribe(new Flow.Subscription() {
            @Override public void request(long n) {}
            @Override public void cancel() { cancelled[0] = true; }
        });
        body.onNext(List.of(ByteBuffer.wrap(new byte[] {1, 2, 3})));
        body.onNext(List.of(ByteBuffer.wrap(new byte[] {4, 5})));
        body.onComplete();
        assertTrue(cancelled[0]);
        var failure = assertThrows(ExecutionException.class, () -> body.getBody().toCompletableFuture().get());
        assertInstanceOf(IOException.class, failure.getCause());
    }
}
