/*
 * Recovery outcome listing recovered and abandoned names and blocked maps keyed to a string, with
 * each collection copied by the constructor into an unmodifiable form.
 */
package net.dornerex.veiled.map;

import java.util.Map;
import java.util.Set;

public record RecoveryReport(
        Set<String> recoveredMaps,
        Set<String> abandonedArtifacts,
        Map<String, String> blockedMaps) {
    public RecoveryReport {
        recoveredMaps = Set.copyOf(recoveredMaps);
        abandonedArtifacts = Set.copyOf(abandonedArtifacts);
        blockedMaps = Map.copyOf(blockedMaps);
    }
}
