package net.dornerex.veiled.game.history.role;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

/** Causal evidence for a role change. */
public record RoleChangeCauseRecord(
        int round,
        long tick,
        UUID player,
        UUID source,
        UUID sourceAbilityInstance,
        String sourceAbilityId,
        String previousRole,
        String newRole) implements HistoryFact {}
