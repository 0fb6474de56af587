/*
 * One archetype's configured count next to its number of enabled role candidates.
 */
package net.dornerex.veiled.network.view.setup.roster;

public record RoleSetupArchetypeView(
        String archetype,
        int configuredCount,
        int enabledCandidates
) {
}
