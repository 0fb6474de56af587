/*
 * Enum with two safety modes: static configuration and dynamic ambiguity.
 */
package net.dornerex.veiled.game.information;

public enum InformationSafetyMode {
    STATIC_CONFIGURATION,
    DYNAMIC_AMBIGUITY
}
