/*
 * Two safety modes: static configuration and dynamic ambiguity.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

public enum InformationSafetyMode {
    STATIC_CONFIGURATION,
    DYNAMIC_AMBIGUITY
}
