/*
 * The medium a location occupies; only same-medium ends pair.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

public enum AcousticMedium { AIR, WATER }
