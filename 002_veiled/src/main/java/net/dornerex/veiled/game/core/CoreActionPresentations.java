/*
 * Fills the action presentation registry for core abilities, mapping each ability id to a shared
 * presentation key such as kill, protect, poison or investigate. Many abilities then share one
 * presentation. The private helper repeats the same registry call over a list of ids. A few
 * entries call the registry directly, for a collective entry or a custom presentation object.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.game.presentation.ActionPresentation;
import net.dornerex.veiled.game.presentation.ActionPresentationRegistry;

final class CoreActionPresentations {
    private CoreActionPresentations() {
    }

    static void initialize() {
        register("kill", "slayer_shot", "godfather_kill", "assassin_kill", "imp_kill", "shabaloth_kill", "po_kill", "greater_imp_kill", "fang_gu_kill");
        // hydra_consensus goes through the collective registration rather than the per-ability
        // one, but still under the kill presentation.
        ActionPresentationRegistry.registerCollective("hydra_consensus", "kill");
        ActionPresentationRegistry.register("monk_protect", "protect");
        register("poison", "poisoner_poison");
        register("curse", "witch_curse", "vote_curse");
        register("investigate", "fortune_teller_info", "dreamer_info", "ravenkeeper_info", "seamstress_info", "chambermaid_info");
        register("guess", "gambler_guess", "juggler_guesses");
        register("nomination_candidate", "advocate_choose", "agitator_choose");
        register("pick_master", "butler_pick_master");
        register("moonchild_choice", "moonchild_choice");
        register("investigate", "exorcist_choose", "nightwatchman_info");
        // klutz_choice gets its own ActionPresentation object with its own key rather than a
        // shared presentation name.
        ActionPresentationRegistry.register("klutz_choice", new ActionPresentation(
                "klutz_choice",
                "public.veiled.klutz.choice"
        ));
        register("protect", "professor_revive");
        register("protect", "taster_choose", "innkeeper_choose", "pardoner_choose", "bodyguard_guard");
        register("poison", "adder_poison");
        register("investigate", "lookout_info");
        register("nomination_candidate", "fearmonger_choose");

        register("kill", "hitman_kill", "hunter_guess", "scythe_anchor");
        register("guess", "turncoat_choose", "heretic_name_role");
        register("investigate", "devourer_devour", "plaguebearer_infect");
    }

    /**
     * Makes one registry call per id, so an empty id list registers nothing.
     */
    private static void register(String presentation, String... abilityIds) {
        for (String abilityId : abilityIds)
            ActionPresentationRegistry.register(abilityId, presentation);
    }
}
