/*
 * For one archetype, the configured count and the number of enabled candidates.
 */
package net.dornerex.veiled.network.view;

public record RoleSetupArchetypeView(String archetype, int configuredCount, int enabledCandidates) {

}
