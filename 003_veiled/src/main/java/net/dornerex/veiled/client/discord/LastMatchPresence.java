/*
 * Summary of the player's last finished match: id, role, own team and winning team.
 */
package net.dornerex.veiled.client.discord;

import java.util.UUID;

record LastMatchPresence(
		UUID matchId, String role, String team, String winningTeam) {}
