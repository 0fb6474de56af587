/*
 * Binds an admin lobby action to a room epoch, an installation and two non-negative revisions.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.Objects;
import java.util.UUID;

/** Revision token for an administrative lobby action. */
public record LobbyActionToken(UUID roomEpoch,UUID installationId,
    long preparationGeneration,long actionRevision){
public LobbyActionToken{Objects.requireNonNull(roomEpoch);Objects.requireNonNull(installationId);
// LobbyStatusView rejects a token whose preparationGeneration differs from its own.
if(preparationGeneration<0L||actionRevision<0L)throw new IllegalArgumentException("Negative lobby action revision");}}
