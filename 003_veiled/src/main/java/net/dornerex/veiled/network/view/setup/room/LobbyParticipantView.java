/*
 * One lobby participant: id, name, join state, and online and included flags.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.UUID;

import net.dornerex.veiled.connection.JoinState;

public record LobbyParticipantView(UUID playerId, String name, JoinState state,
    boolean online, boolean included){}
