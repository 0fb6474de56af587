/*
 * Two listening profiles, each with a maximum audible path cost. Participants also need a shared
 * night room, and observers hear through portal panels.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

public enum AcousticListeningProfile {
    PARTICIPANT(30),
    OBSERVER(50);

    private final int maxCost;

    AcousticListeningProfile(int maxCost) { this.maxCost=maxCost; }

    public int maxCost() { return maxCost; }

    public boolean requiresSameNightRoom() { return this==PARTICIPANT; }

    public boolean transmitsThroughPortalPanels() { return this==OBSERVER; }
}
