/*
 * Bundles the host contract, content snapshot and resource manager captured together from one
 * server, so a release check can later confirm the host is unchanged. requireCurrent recaptures
 * only the contract and compares the resource manager by identity; the content snapshot is not
 * captured again.
 */
package net.dornerex.veiled.server.lobby.content;

import net.dornerex.veiled.infrastructure.world.runtime.Minecraft263PrimaryLobbyAdapter;
import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public record LobbyHostSnapshot(
        PrimaryLobbyHostContract contract,
        HostContentSnapshot content,
        ResourceManager resources) {
    public static LobbyHostSnapshot capture(MinecraftServer server) {
        return new LobbyHostSnapshot(Minecraft263PrimaryLobbyAdapter.captureHostContract(server),
                HostContentSnapshot.capture(server), server.getResourceManager());
    }

    public void requireCurrent(MinecraftServer server) {
        // A reload that installs a new resource manager fails this reference check even if the
        // resources are the same.
        if (resources != server.getResourceManager()
                || !contract.equals(Minecraft263PrimaryLobbyAdapter.captureHostContract(server))) {
            throw new IllegalStateException("Primary lobby host changed during release verification");
        }
    }
}
