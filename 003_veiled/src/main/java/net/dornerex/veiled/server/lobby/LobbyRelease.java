/*
 * Validates a lobby release description when it is built, so every LobbyRelease instance has
 * already passed its identifier, format, map definition, compatibility and artifact inventory
 * checks. The five-argument constructor passes null compatibility, adapter policy and content
 * requirements, and the canonical constructor accepts those nulls only for the legacy format. Each
 * Artifact checks its own path, hash and length as it is created. The release then copies the
 * artifact list and rejects an empty or case-colliding inventory.
 */
package net.dornerex.veiled.server.lobby;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;

public record LobbyRelease(String releaseId, int format, String movementProfile,
    MapDefinition definition, List<Artifact> artifacts,
    MapCompatibility compatibility, String primaryAdapterPolicy,
    LobbyContentRequirements contentRequirements) {
    /**
     * Format 1 carries no host compatibility data, formats 2 and 3 are host formats, and only
     * format 3 carries content requirements.
     */
    public static final int LEGACY_FORMAT = 1;
    public static final int HOST_FORMAT = 2;
    public static final int FORMAT = 3;

    public LobbyRelease(
        String releaseId,
        int format,
        String movementProfile,
        MapDefinition definition,
        List<Artifact> artifacts
    ) {
        this(
            releaseId,
            format,
            movementProfile,
            definition,
            artifacts,
            null,
            null,
            null
        );
    }

    /**
     * The checks run in three stages: identity and definition, then the compatibility pairing,
     * then the inventory. Each stage throws IllegalArgumentException with its own message.
     */
    public LobbyRelease {
        var supportedFormat =
            format == LEGACY_FORMAT ||
            format == HOST_FORMAT ||
            format == FORMAT;
        if (
            !validId(releaseId) ||
            !supportedFormat ||
            movementProfile == null ||
            !movementProfile.matches("[a-z0-9][a-z0-9._-]{0,127}") ||
            definition.kind() != MapKind.LOBBY ||
            definition.schemaVersion() != 9 ||
            definition.revision() <= 0 ||
            definition.artifactRevision() <= 0
        ) {
            throw new IllegalArgumentException(
                "Incompatible lobby release"
            );
        }
        // Format 2 or 3 makes this true. The two checks below then require compatibility and an
        // adapter policy that fit the release.
        var host = format != LEGACY_FORMAT;
        // Host formats pin the map schema: fixed for the host format, the definition's own otherwise.
        var extension = host && compatibility != null
            ? format == HOST_FORMAT
                ? compatibility.mapSchema() == 9
                : compatibility.mapSchema() == definition.schemaVersion()
            : true;
        // A legacy release must leave both compatibility and policy null, and a host release must
        // supply both, with the same movement profile as the compatibility. Content requirements
        // must be present exactly when the format is 3, so format 2 with content requirements
        // fails, and so does format 3 without them.
        if (
            (!host && compatibility != null) ||
            (!host && primaryAdapterPolicy != null) ||
            (host &&
                (compatibility == null || primaryAdapterPolicy == null)) ||
            (host &&
                (!movementProfile.equals(
                        compatibility.movementProfile()
                    ) ||
                    !extension ||
                    !primaryAdapterPolicy.matches(
                        "[a-z0-9][a-z0-9._-]{0,127}"
                    ))) ||
            (format == FORMAT) != (contentRequirements != null)
        ) {
            throw new IllegalArgumentException(
                "Invalid lobby release compatibility"
            );
        }
        // Checking the copy rather than the caller's list means later changes to that list cannot
        // undo the validation. List.copyOf also throws NullPointerException on a null list or a
        // null element.
        artifacts = List.copyOf(artifacts);
        // Artifact paths must be unique regardless of case.
        var paths = new HashSet<>(
            artifacts.stream()
                .map(artifact ->
                    artifact.path().toLowerCase(Locale.ROOT)
                )
                .toList()
        );
        // For example, "Maps/A.bin" and "maps/a.bin" both lower-case to one string, so the set has
        // size 1 against a list size of 2 and the release is rejected.
        if (
            artifacts.isEmpty() || paths.size() != artifacts.size()
        ) {
            throw new IllegalArgumentException(
                "Invalid lobby inventory"
            );
        }
    }

    /**
     * Accepts 1 to 255 characters: a lowercase letter or digit first, then lowercase letters,
     * digits, dots, underscores or hyphens. A null id returns false instead of throwing.
     */
    public static boolean validId(String id) {
        return id != null && id.matches("[a-z0-9][a-z0-9._-]{0,254}");
    }

    /**
     * Path and hash are replaced by whatever PackagePaths returns for them. A length of zero is
     * accepted, and only negative lengths are rejected.
     */
    public record Artifact(String path, long length, String sha256) {
        public Artifact {
            path = PackagePaths.requireCanonical(path);
            sha256 = PackagePaths.requireHash(sha256);
            if (length < 0) {
                throw new IllegalArgumentException(
                    "Negative lobby artifact length"
                );
            }
        }
    }
}
