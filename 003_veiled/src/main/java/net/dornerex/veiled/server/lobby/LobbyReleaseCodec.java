/*
 * Turns lobby release manifest bytes of formats 1 to 3 into a Document, and writes new manifests
 * only in format 3. A Document holds its own copy of the bytes, the decoded release, and an
 * identity that includes the SHA-256 hex of those exact bytes. decode wraps any parse or reader
 * failure as InvalidManifest, and an unknown format raises RepublishingRequired. sameSealedContent
 * lets two documents with different bytes still count as the same release.
 */
package net.dornerex.veiled.server.lobby;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.server.lobby.codec.DecodedLobbyRelease;
import net.dornerex.veiled.server.lobby.codec.LobbyReleaseV1Reader;
import net.dornerex.veiled.server.lobby.codec.LobbyReleaseV2Reader;
import net.dornerex.veiled.server.lobby.codec.LobbyReleaseV3Codec;

public final class LobbyReleaseCodec {
    /**
     * The limit is 16 MiB, and it is checked before the input is copied or parsed.
     */
    public static final int MAX_BYTES = 16 * 1024 * 1024;

    private LobbyReleaseCodec() {
    }

    /**
     * Only RepublishingRequired may extend this, so any InvalidManifest is either malformed
     * metadata or an unsupported format.
     */
    public static sealed class InvalidManifest extends IOException permits RepublishingRequired {
        InvalidManifest(String message, Throwable cause) { super(message, cause); }
    }

    public static final class RepublishingRequired extends InvalidManifest {
        public RepublishingRequired(String message) {
            super(message + ". Republish the lobby with supported artifacts.", null);
        }
    }

    public static final class Document {
        private final byte[] bytes;
        private final DecodedLobbyRelease decoded;
        private final LobbyReleaseIdentity identity;

        private Document(byte[] bytes, DecodedLobbyRelease decoded) {
            this.bytes = bytes;
            this.decoded = decoded;
            LobbyRelease release = decoded.runtime();
            MapDefinition map = release.definition();
            // The digest covers the stored bytes themselves, so two encodings of the same release
            // get different identities.
            String digest = HexFormat.of().formatHex(PackageHashes.sha256Digest().digest(bytes));
            this.identity = new LobbyReleaseIdentity(release.releaseId(), map.worldTemplateId(),
                    map.revision(), map.artifactRevision(), digest);
        }

        /**
         * Returns a clone, so callers cannot change the bytes the digest was computed from.
         */
        public byte[] bytes() { return bytes.clone(); }
        public LobbyRelease release() { return decoded.runtime(); }
        public LobbyReleaseIdentity identity() { return identity; }
    }

    public static Document decode(String expectedId, byte[] input) throws IOException {
        if (input.length > MAX_BYTES) {
            throw new InvalidManifest("Lobby release metadata is too large", null);
        }
        // The copy is taken before parsing, so the caller changing its array later cannot change
        // the bytes behind the digest.
        byte[] bytes = input.clone();
        try {
            JsonObject object = StrictJson.parse(bytes);
            long format = StrictJson.integer(object, "format");
            // The narrowing check stops large values from wrapping onto a known format: 4294967297
            // casts to 1 and would otherwise be read as format 1.
            if (format != (int) format) {
                throw new RepublishingRequired("Unsupported lobby release format " + format);
            }
            DecodedLobbyRelease decoded = switch ((int) format) {
                case 1 -> LobbyReleaseV1Reader.read(expectedId, object);
                case 2 -> LobbyReleaseV2Reader.read(expectedId, object);
                case 3 -> LobbyReleaseV3Codec.read(expectedId, object);
                default -> throw new RepublishingRequired(
                        "Unsupported lobby release format " + format);
            };
            return new Document(bytes, decoded);
        } catch (InvalidManifest failure) {
            throw failure;
        } catch (IOException | RuntimeException failure) {
            throw new InvalidManifest("Invalid lobby release metadata: " + failure.getMessage(), failure);
        }
    }

    static byte[] encode(LobbyRelease release) {
        return LobbyReleaseV3Codec.write(release);
    }

    static boolean sameSealedContent(Document stored, Document requested) {
        // Artifacts are compared as path-keyed maps, so their list order does not matter.
        return stored.decoded.sealedContent().equals(requested.decoded.sealedContent())
                && byPath(stored.release().artifacts()).equals(byPath(requested.release().artifacts()));
    }

    /**
     * If two artifacts share a path, the later one in the list replaces the earlier one.
     */
    private static HashMap<String, LobbyRelease.Artifact> byPath(List<LobbyRelease.Artifact> artifacts) {
        HashMap<String, LobbyRelease.Artifact> byPath = new HashMap<>();
        for (LobbyRelease.Artifact artifact : artifacts) {
            byPath.put(artifact.path(), artifact);
        }
        return byPath;
    }
}
