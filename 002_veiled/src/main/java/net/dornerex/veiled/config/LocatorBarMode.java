/*
 * Locator bar display modes; enabled is true for every mode except OFF.
 */
package net.dornerex.veiled.config;

public enum LocatorBarMode { OFF, DOTS, HEADS;
	public boolean enabled() { return this != OFF; }
}
