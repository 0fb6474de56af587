/*
 * Records a knowledge entry given to a recipient, along with the ability id it came from.
 */
package net.dornerex.veiled.game.history.information;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;

public record KnowledgeGrantRecord(UUID recipient, String sourceAbilityId, KnowledgeEntry entry)
    implements HistoryFact {}
