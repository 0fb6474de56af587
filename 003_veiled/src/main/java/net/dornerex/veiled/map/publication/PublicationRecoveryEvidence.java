/*
 * Evidence about an interrupted publication: an optional receipt plus flags for
 * verified-not-committed and finalized. UNKNOWN carries none of them.
 */
package net.dornerex.veiled.map.publication;

import net.dornerex.veiled.map.persistence.MapRepository;

public record PublicationRecoveryEvidence(MapRepository.PersistedDefinition receipt, boolean verifiedNotCommitted, boolean finalized) {
    public static final PublicationRecoveryEvidence UNKNOWN = new PublicationRecoveryEvidence(null, false, false);

    public PublicationRecoveryEvidence {
        // A receipt and verified-not-committed exclude each other, and finalized needs one of the
        // two.
        if (receipt != null && verifiedNotCommitted || finalized && receipt == null && !verifiedNotCommitted) {
            throw new IllegalArgumentException("Inconsistent publication recovery evidence");
        }
    }
}
