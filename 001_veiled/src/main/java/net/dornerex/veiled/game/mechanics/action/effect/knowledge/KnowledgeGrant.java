package net.dornerex.veiled.game.mechanics.action.effect.knowledge;

import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;

/**
 * A piece of knowledge that should be recorded.
 */
public record KnowledgeGrant(UUID recipient, KnowledgeEntry entry) {}
