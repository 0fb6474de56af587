/*
 * Pairs a decoded runtime `LobbyRelease` with the versioned content it came from. The sealed
 * interface permits exactly three shapes, so a switch over them can be exhaustive. Each shape
 * keeps the release id, movement and definition strings: V2 adds map compatibility and a primary
 * adapter policy, and V3 adds content requirements on top of V2.
 */
package net.dornerex.veiled.server.lobby.codec;

import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.server.lobby.LobbyRelease;

public record DecodedLobbyRelease(LobbyRelease runtime, SealedContent sealedContent) {
    public sealed interface SealedContent permits V1, V2, V3 { }

    record V1(String releaseId, String movement, String definition) implements SealedContent { }

    record V2(
        String releaseId,
        String movement,
        String definition,
        MapCompatibility compatibility,
        String primaryAdapterPolicy
    ) implements SealedContent { }

    record V3(
        String releaseId,
        String movement,
        String definition,
        MapCompatibility compatibility,
        String primaryAdapterPolicy,
        LobbyContentRequirements contentRequirements
    ) implements SealedContent { }
}
