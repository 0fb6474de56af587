/*
 * Pairs a two-player group with a role id, so one search item can ask whether either player holds
 * that role.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.UUID;

record Candidate(List<UUID> pair, String role) {
}
