/*
 * Records a knowledge entry given to a recipient by a source ability.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.information.KnowledgeEntry;

public record KnowledgeGrantRecord(UUID recipient, String sourceAbilityId, KnowledgeEntry entry) {
}
