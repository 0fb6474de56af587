package net.dornerex.veiled.network.view;

import java.util.UUID;

/** Final identity facts for one player in a match result. */
public record FinalPlayerView(UUID id, String name, String startingRoleId, String finalRoleId, boolean alive) {}
