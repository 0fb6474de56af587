/*
 * Narrow port through which finalization reads the installation id, turns a checkpoint and
 * generation into a write intent, and submits that intent.
 */
package net.dornerex.veiled.server.lobby;

import java.util.UUID;

import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyInstaller;
import net.dornerex.veiled.server.lobby.bootstrap.StableLobbyWriteIntent;

interface StableInstallationPort {

    UUID installationId();

    StableLobbyWriteIntent accept(LobbyHealthCheckpoint checkpoint, long generation);

    WorldIoExecutor.Submission<PrimaryLobbyInstaller.StablePromotion> submit(StableLobbyWriteIntent intent);
}
