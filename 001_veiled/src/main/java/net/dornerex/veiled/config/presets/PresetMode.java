/*
 * The two modes a roster preset can declare: explicit or auto.
 */
package net.dornerex.veiled.config.presets;

public enum PresetMode {
    EXPLICIT,
    AUTO
}
