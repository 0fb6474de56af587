/*
 * Binds ability ids to presentation keys in ActionPresentationRegistry, mostly through the varargs
 * helper that gives every listed id the same key. Some keys, such as kill, protect and
 * investigate, are spread over several calls, while a few ids are registered directly with their
 * own key. hydra_consensus goes through the collective registration, and klutz_choice is
 * registered with a full ActionPresentation object rather than a key. Calls run in order and have
 * no dependencies between them.
 */
package net.dornerex.veiled.game.content.core;

import net.dornerex.veiled.game.knowledge.presentation.ActionPresentation;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;

final class CoreActionPresentations {
    private CoreActionPresentations() {}

    static void initialize() {
        register("kill", "tribunal_kill", "marionettist_kill", "tyrant_kill");
        register("investigate", "snake_charmer_choose", "registrar_info", "tracker_info", "collector_copy", "grave_robber_choose");
        register("pick_master", "apprentice_choose", "heir_patron");
        register("curse", "misdirector_redirect");
        register("protect", "vigilant_guard", "councillor_veto");
        register("protect", "healer_protect");
        register("kill", "suicide_bomber_detonate");
        register("kill", "slayer_shot", "godfather_kill", "assassin_kill", "imp_kill", "shabaloth_kill",
            "po_kill", "greater_imp_kill", "fang_gu_kill");
        // Registered as a collective action, apart from the per-ability mappings.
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
        // klutz_choice gets a complete ActionPresentation built from its id and a public text key,
        // not just a shared presentation name.
        ActionPresentationRegistry.register("klutz_choice", new ActionPresentation("klutz_choice", "public.veiled.klutz.choice"));
        register("protect", "professor_revive");
        register("protect", "taster_choose", "innkeeper_choose", "pardoner_choose", "bodyguard_guard");
        register("poison", "adder_poison");
        register("investigate", "lookout_info");
        register("nomination_candidate", "fearmonger_choose");
        register("kill", "hitman_kill", "hunter_guess", "scythe_anchor");
        register("guess", "turncoat_choose", "heretic_name_role");
        register("investigate", "devourer_devour", "plaguebearer_infect");
        register("investigate", "auditor_info", "apothecary_info", "infiltrator_info");
        register("kill", "headsman_kill");
        register("investigate", "sentinel_info", "forger_choose", "censor_choose");
        register("kill", "mimic_kill", "reaper_kill", "harbinger_kill", "hostage_kill", "potential_man_attempt");
        register("curse", "ballot_thief_choose");
        ActionPresentationRegistry.register("cartographer_info", "cartographer");
        ActionPresentationRegistry.register("harbinger_mark", "harbinger_mark");
        ActionPresentationRegistry.register("ice_witch_defer", "ice_witch");
    }

    /**
     * Registers each ability id in argument order under the same presentation key. An empty id
     * list registers nothing.
     */
    private static void register(final String presentation, final String... abilityIds) {
        for (final String abilityId : abilityIds) {
            ActionPresentationRegistry.register(abilityId, presentation);
        }
    }
}
