/*
 * Configured counts for the five archetypes.
 */
package net.dornerex.veiled.network.view.setup.roster;

public record RosterConfigurationView(int villagers, int burdeners, int accomplices,
                                      int instigators, int neutrals) {
    /**
     * Four-count form that leaves neutrals at 0.
     */
    public RosterConfigurationView(int villagers, int burdeners, int accomplices, int instigators) {
        this(villagers, burdeners, accomplices, instigators, 0);
    }
}
