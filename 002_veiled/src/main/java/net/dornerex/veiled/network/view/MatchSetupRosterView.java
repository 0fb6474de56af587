package net.dornerex.veiled.network.view;

/** Public summary of the roster selection. */
public record MatchSetupRosterView(
        String sourcePresetId,
        int playerCount,
        int villagers,
        int burdeners,
        int accomplices,
        int instigators,
        int possibleRoleCount,
        boolean valid) {}
