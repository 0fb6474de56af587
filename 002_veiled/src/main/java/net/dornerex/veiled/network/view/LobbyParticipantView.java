package net.dornerex.veiled.network.view;

import java.util.UUID;

import net.dornerex.veiled.server.JoinState;

/** Public participant state used by the lobby screen. */
public record LobbyParticipantView(
        UUID playerId,
        String name,
        JoinState state,
        boolean online,
        boolean included) {}
