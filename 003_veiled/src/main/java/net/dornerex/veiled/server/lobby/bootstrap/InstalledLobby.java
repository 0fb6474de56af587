/*
 * Groups an installed lobby's receipt, release and verified assets, and refuses construction when
 * any is null or the assets do not match the receipt and release.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.Objects;

import net.dornerex.veiled.server.lobby.LobbyRelease;

public record InstalledLobby(
        PrimaryLobbyReceipt receipt,
        LobbyRelease release,
        VerifiedLobbyBundle assets
) {
    public InstalledLobby {
        Objects.requireNonNull(receipt);
        Objects.requireNonNull(release);
        Objects.requireNonNull(assets);
        assets.requireMatches(receipt, release);
    }
}
