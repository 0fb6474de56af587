/*
 * Holds a release's identity and is checked at construction. It rejects an invalid release id, a
 * template id outside letters, digits and _.:/-, a revision that is zero or below, and a digest
 * that is not 64 lowercase hex characters.
 */
package net.dornerex.veiled.server.lobby;

public record LobbyReleaseIdentity(String releaseId, String templateId, long metadataRevision,
        long artifactRevision, String releaseManifestSha256) {
    public LobbyReleaseIdentity {
        if (!LobbyRelease.validId(releaseId)
                || templateId == null
                || templateId.isBlank()
                || !templateId.matches("[a-zA-Z0-9_.:/-]+")
                || metadataRevision <= 0
                || artifactRevision <= 0
                || releaseManifestSha256 == null
                || !releaseManifestSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid lobby release identity");
        }
    }
}
