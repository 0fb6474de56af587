/*
 * Declares the capability tags for ability ids, grouping ids that share tags into loops over
 * string arrays and using single declare calls for the rest. Many ids occur in several calls:
 * imp_kill appears in three loops, and reaper_kill in a single call and in a loop. The tags of one
 * ability are therefore spread across the whole method, and a change to one ability must check
 * every group it appears in.
 */
package net.dornerex.veiled.game.content.core;

import static net.dornerex.veiled.game.content.role.synergy.RoleCapabilities.declare;
import static net.dornerex.veiled.game.content.role.synergy.RoleCapability.*;

final class CoreRoleCapabilities {
    private CoreRoleCapabilities() {
    }

    /**
     * The ids are plain strings that must match the ability ids roles list, such as tribunal_kill
     * in CoreSelectedRoles.
     */
    static void initialize() {
        // These three kill abilities belong to roles CoreSelectedRoles registers as Instigators.
        // They appear in no later group, so this call gives them all of their tags.
        for (String id : new String[]{"tribunal_kill", "marionettist_kill", "tyrant_kill"}) {
            declare(id, INSTIGATOR_NIGHT_KILL, CAUSES_ATTRIBUTABLE_NIGHT_DEATH, CAUSES_ABILITY_ATTACK_DEATH, REQUIRES_LATER_NIGHT);
        }
        declare("vendetta_retaliation", CAUSES_ATTRIBUTABLE_NIGHT_DEATH, CAUSES_ABILITY_ATTACK_DEATH);
        declare("pariah_nomination", APPLIES_POISONED);
        declare("vigilant_guard", APPLIES_POISONED);
        declare("groundskeeper_info", PRODUCES_MORNING_INFORMATION);
        declare("floh_check", REQUIRES_LATER_NIGHT, CAUSES_ATTRIBUTABLE_NIGHT_DEATH, CAUSES_GOOD_NIGHT_DEATH, CAUSES_ABILITY_ATTACK_DEATH);
        declare("suicide_bomber_detonate", CAUSES_ABILITY_ATTACK_DEATH);
        declare("reaper_kill", REQUIRES_LATER_NIGHT);
        declare("reaper_execution_attack", REQUIRES_LATER_NIGHT);
        // hunter_guess, adder_poison, mimic_kill, reaper_kill, reaper_execution_attack,
        // harbinger_kill and potential_man_attempt share this group but are absent from the
        // attributable-death group that follows.
        for (String id : new String[]{
                "imp_kill", "shabaloth_kill", "po_kill", "greater_imp_kill", "fang_gu_kill", "hydra_resolve",
                "hitman_kill", "hunter_guess", "scythe_anchor", "scythe_step", "adder_poison", "headsman_kill",
                "mimic_kill", "reaper_kill", "reaper_execution_attack", "harbinger_kill", "potential_man_attempt"
        }) {
            declare(id, INSTIGATOR_NIGHT_KILL, CAUSES_ABILITY_ATTACK_DEATH);
        }
        // gambler_guess, godfather_kill, assassin_kill, moonchild_choice and witch_trigger get
        // CAUSES_ATTRIBUTABLE_NIGHT_DEATH here without the instigator tag of the previous group.
        for (String id : new String[]{
                "imp_kill", "shabaloth_kill", "po_kill", "greater_imp_kill", "fang_gu_kill", "hydra_resolve",
                "hitman_kill", "scythe_anchor", "scythe_step", "headsman_kill", "gambler_guess", "godfather_kill",
                "assassin_kill", "moonchild_choice", "witch_trigger"
        }) {
            declare(id, CAUSES_ATTRIBUTABLE_NIGHT_DEATH);
        }
        for (String id : new String[]{"moonchild_choice", "grandmother_death"}) {
            declare(id, CAUSES_GOOD_NIGHT_DEATH);
        }
        declare("potential_man_attempt", APPLIES_POISONED);
        declare("ballot_thief_choose", CAN_DIFFER_SHOWN_COUNTED_VOTE);
        declare("forger_choose", MODIFIES_REGISTRATION);
        declare("mimic_disguise", MODIFIES_REGISTRATION);
        for (String id : new String[]{"poisoner_poison", "taster_choose", "innkeeper_choose", "mourner_poison", "beloved_poison"}) {
            declare(id, APPLIES_POISONED);
        }
        // hydra_resolve also collects tags from both kill loops above and the preventable-poison
        // loop below. SELECTS_NIGHT_TARGETS is declared nowhere else in the method.
        declare("hydra_resolve", APPLIES_POISONED, CAUSES_ABILITY_ATTACK_DEATH, SELECTS_NIGHT_TARGETS);
        declare("adder_poison", APPLIES_POISONED, CAUSES_ABILITY_ATTACK_DEATH);
        declare("devourer_devour", APPLIES_DEVOURED);
        // All ten tinkerer check abilities receive their only tag here.
        for (String id : new String[]{
                "imp_kill", "shabaloth_kill", "po_kill", "greater_imp_kill", "fang_gu_kill", "hitman_kill",
                "hunter_guess", "scythe_anchor", "scythe_step", "headsman_kill", "godfather_kill", "assassin_kill",
                "moonchild_choice", "gambler_guess", "grandmother_death", "witch_trigger", "vote_curse_trigger",
                "plaguebearer_infect", "plaguebearer_spread", "tinkerer_morning_check", "tinkerer_meeting_check",
                "tinkerer_evening_check", "tinkerer_nominate_check", "tinkerer_nominated_check",
                "tinkerer_yes_vote_check", "tinkerer_board_check", "tinkerer_early_end_check",
                "tinkerer_targeted_check", "tinkerer_death_check"
        }) {
            declare(id, CAUSES_ABILITY_ATTACK_DEATH);
        }
        for (String id : new String[]{"fortune_teller_setup", "grandmother_setup"}) {
            declare(id, PRODUCES_MORNING_INFORMATION);
        }
        declare("bellkeeper_info", PRODUCES_MORNING_INFORMATION);
        // This is a subset of the APPLIES_POISONED ids: pariah_nomination and mourner_poison are
        // tagged APPLIES_POISONED but are not listed here.
        for (String id : new String[]{
                "poisoner_poison", "taster_choose", "innkeeper_choose", "hydra_resolve", "adder_poison",
                "potential_man_attempt", "beloved_poison", "vigilant_guard"
        }) {
            declare(id, APPLIES_PREVENTABLE_NIGHT_POISON);
        }
        // fang_gu_kill is the only id in this group that also carries kill tags.
        for (String id : new String[]{
                "snake_charmer_choose", "farmer_succession", "scarlet_woman_change", "imp_succession",
                "greater_imp_succession", "hydra_execution_succession", "fang_gu_kill"
        }) {
            declare(id, CHANGES_ACTUAL_ROLE);
        }
        // bellkeeper_info is the only id here that also has PRODUCES_MORNING_INFORMATION.
        for (String id : new String[]{
                "empath_info", "bellkeeper_info", "undertaker_info", "oracle_info", "town_crier_info", "flowergirl_info",
                "coroner_info", "juggler_result", "fortune_teller_info", "dreamer_info", "seamstress_info",
                "chambermaid_info", "nightwatchman_info", "ravenkeeper_info", "sage_info", "registrar_info",
                "tracker_info", "auditor_info", "apothecary_info", "infiltrator_info", "sentinel_info",
                "cartographer_info", "potential_man_info", "lookout_info"
        }) {
            declare(id, PRODUCES_COPYABLE_NIGHT_OBSERVATION);
        }
    }
}
