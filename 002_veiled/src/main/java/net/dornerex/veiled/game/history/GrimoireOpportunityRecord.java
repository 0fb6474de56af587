/*
 * Records one ability opportunity offered to an actor: the marks projected, the legal targets, and
 * whether the actor could skip.
 */
package net.dornerex.veiled.game.history;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.information.GrimoireMark;

public record GrimoireOpportunityRecord(int round, long tick, UUID actor,UUID abilityInstanceId, String abilityId,List<GrimoireMark> projections,List<AbilityTarget> legalTargets,boolean maySkip) {
    public GrimoireOpportunityRecord {
        // Both lists are stored as unmodifiable copies, so the record cannot change after it is
        // built.
        projections = List.copyOf(projections);
        legalTargets = List.copyOf(legalTargets);
    }
}
