/*
 * Maps an ability id to the marks its target receives in the grimoire. A fixed table supplies
 * status, protection or murder-target marks. Abilities whose presentation is not "generic" also
 * get a badge mark named by ActionPresentationRegistry.
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;

public final class GrimoireProjections {
    private GrimoireProjections() {
    }

    /**
     * Ids missing from this table contribute no table marks.
     */
    private static final Map<String, List<GrimoireMark>> BY_ABILITY = Map.ofEntries(
            Map.entry("poisoner_poison", List.of(GrimoireMark.status("poisoned"))),
            Map.entry("witch_curse", List.of(GrimoireMark.status("witch_curse"))),
            Map.entry("vote_curse", List.of(GrimoireMark.status("vote_curse"))),
            Map.entry("monk_protect", List.of(GrimoireMark.protectedPlayer())),
            Map.entry("imp_kill", List.of(GrimoireMark.murderTarget())),
            Map.entry("shabaloth_kill", List.of(GrimoireMark.murderTarget())),
            Map.entry("po_kill", List.of(GrimoireMark.murderTarget())),
            Map.entry("greater_imp_kill", List.of(GrimoireMark.murderTarget())),
            Map.entry("godfather_kill", List.of(GrimoireMark.murderTarget())),
            Map.entry("assassin_kill", List.of(GrimoireMark.murderTarget()))
    );

    public static List<GrimoireMark> forAbility(String abilityId) {
        List<GrimoireMark> marks = BY_ABILITY.getOrDefault(abilityId, List.of());
        // A generic presentation returns table marks alone, so an unknown id with a generic
        // presentation yields an empty list.
        if ("generic".equals(ActionPresentationRegistry.presentationIdForAbility(abilityId))) {
            return marks;
        }
        var result = new ArrayList<>(marks);
        // For example, "monk_protect" with a non-generic presentation yields PROTECTED followed by
        // its badge; GrimoireMark.badge throws if the registry gives a null badge id.
        result.add(GrimoireMark.badge(ActionPresentationRegistry.badgeIdForAbility(abilityId)));
        return List.copyOf(result);
    }

}
