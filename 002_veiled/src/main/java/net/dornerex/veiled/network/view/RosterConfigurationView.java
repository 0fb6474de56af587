/*
 * Counts of each of the four roster groups in a match.
 */
package net.dornerex.veiled.network.view;

public record RosterConfigurationView(int villagers, int burdeners, int accomplices, int instigators) {

}
