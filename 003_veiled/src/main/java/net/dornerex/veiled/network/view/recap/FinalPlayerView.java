/*
 * End-of-match snapshot of one player's starting role, final role and alive flag.
 */
package net.dornerex.veiled.network.view.recap;

import java.util.UUID;

public record FinalPlayerView(
    UUID id, String name, String startingRoleId,
    String finalRoleId, boolean alive
){}
