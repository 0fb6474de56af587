/*
 * Lists the locator bar display modes; enabled() is true for DOTS and HEADS and false only for
 * OFF.
 */
package net.dornerex.veiled.config.model;

public enum LocatorBarMode {

    OFF,
    DOTS,
    HEADS;

    public boolean enabled() {
        return this != OFF;
    }
}
