/*
 * Immutable result of a recovery pass: recovered map names, abandoned artifact names and blocked
 * maps, each mapped to a string.
 */
package net.dornerex.veiled.map.persistence;

import java.util.Map;
import java.util.Set;

public record RecoveryReport(Set<String> recoveredMaps, Set<String> abandonedArtifacts, Map<String, String> blockedMaps) {
    /**
     * copyOf takes snapshots and throws on null collections, elements, keys or values.
     */
    public RecoveryReport {
        recoveredMaps = Set.copyOf(recoveredMaps);
        abandonedArtifacts = Set.copyOf(abandonedArtifacts);
        blockedMaps = Map.copyOf(blockedMaps);
    }
}
