/*
 * Outcomes of resolving one observation request: generated, recipient ineligible, or invalidated.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

public enum InformationGeneration {
    GENERATED,
    RECIPIENT_INELIGIBLE,
    INVALIDATED
}
