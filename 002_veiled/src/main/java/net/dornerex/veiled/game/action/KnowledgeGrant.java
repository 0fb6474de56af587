/*
 * Pairs a recipient player id with the knowledge entry to be given to them.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.information.KnowledgeEntry;

public record KnowledgeGrant(UUID recipient, KnowledgeEntry entry) {
}
