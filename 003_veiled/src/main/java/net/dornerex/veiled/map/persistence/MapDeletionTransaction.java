package net.dornerex.veiled.map.persistence;

import java.util.List;

/**
 * Durable journal entry for deleting a map's metadata together with its artifact revisions.
 */
public record MapDeletionTransaction(String mapId, String templateId, List<Long> artifactRevisions,
                                     Stage stage, String quarantineId) {
    public enum Stage {
        PREPARED,
        METADATA_REMOVED
    }

    /**
     * Immutable copy; a null list or null revision throws NullPointerException.
     */
    public MapDeletionTransaction {
        artifactRevisions = List.copyOf(artifactRevisions);
    }
}
