/*
 * Roster summary: source preset, player count, one count per archetype (villagers, burdeners,
 * accomplices, instigators, neutrals), possible role count and a validity flag.
 */
package net.dornerex.veiled.network.view.setup.roster;

public record MatchSetupRosterView(
        String sourcePresetId,
        int playerCount,
        int villagers,
        int burdeners,
        int accomplices,
        int instigators,
        int neutrals,
        int possibleRoleCount,
        boolean valid
) {
}
