/*
 * A fixed set of four rule concepts, declared with no fields or behavior.
 */
package net.dornerex.veiled.game.knowledge.presentation;

public enum RuleConcept {ORDERED_TARGETS, SHARED_TARGET_AGREEMENT, VOTE_COUNT_MODIFIER, SEATING_NEIGHBORS}
