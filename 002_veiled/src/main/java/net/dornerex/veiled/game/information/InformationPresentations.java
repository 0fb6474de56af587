/*
 * Holds a fixed, immutable table from information source ids to InformationPresentation records,
 * built once when the class loads. Two private builders fill it. role turns a role id into its
 * name translation key, and translated takes a label key as given. Callers read the whole table
 * through all or fetch one entry with require, which fails on an unknown id.
 */
package net.dornerex.veiled.game.information;

import java.util.Map;

import net.dornerex.veiled.game.ability.DeliveryTiming;
import net.dornerex.veiled.game.role.RoleArchetype;

public final class InformationPresentations {

    /**
     * Derives the label from the role id, so "chef" becomes "role.veiled.chef.name". Every other
     * component is passed through unchanged.
     */
    private static InformationPresentation role(
            InformationValueType type,
            InformationPresentation.SentenceKind kind,
            String sentence,
            DeliveryTiming timing,
            boolean target,
            RoleArchetype archetype,
            String roleId) {
        return translated(type, kind, sentence, timing, target, archetype,
                "role.veiled." + roleId + ".name");
    }

    /**
     * Uses label verbatim as the translation key, for labels that are not role names.
     */
    private static InformationPresentation translated(
            InformationValueType type,
            InformationPresentation.SentenceKind kind,
            String sentence,
            DeliveryTiming timing,
            boolean target,
            RoleArchetype archetype,
            String label) {
        return new InformationPresentation(
                type, kind, sentence, timing, target, archetype, label);
    }

    /**
     * Map.ofEntries builds an immutable map and throws at class initialisation if two entries
     * share a key, so every source id must be unique. Labels may repeat: the snitch and
     * provocateur labels each serve two sources. Only the instigator entry passes a non-role key
     * through translated. Only the washerwoman, librarian and investigator entries carry an
     * archetype, and those three share the "candidate_role" sentence. Delivery is split between
     * IMMEDIATE and NEXT_MORNING, and the usesTargetPlayer flag is true for sources such as
     * undertaker, dreamer and lookout.
     */
    private static final Map<String, InformationPresentation> PRESENTATIONS = Map.ofEntries(
            Map.entry("instigator_safe_claims", translated(InformationValueType.ROLES, InformationPresentation.SentenceKind.ROLE_LIST, "safe_claim", DeliveryTiming.IMMEDIATE, false, null, "term.veiled.instigator.name")),
            Map.entry("snitch_safe_claims", role(InformationValueType.ROLES, InformationPresentation.SentenceKind.ROLE_LIST, "snitch_safe_claim", DeliveryTiming.IMMEDIATE, true, null, "snitch")),
            Map.entry("snitch_identity", role(InformationValueType.PLAYER, InformationPresentation.SentenceKind.PLAYER, "snitch_identity", DeliveryTiming.IMMEDIATE, false, null, "snitch")),
            Map.entry("steward_info", role(InformationValueType.PLAYER, InformationPresentation.SentenceKind.PLAYER, "steward", DeliveryTiming.IMMEDIATE, false, null, "steward")),
            Map.entry("knight_info", role(InformationValueType.PLAYERS, InformationPresentation.SentenceKind.PLAYER_PAIR, "knight", DeliveryTiming.IMMEDIATE, false, null, "knight")),
            Map.entry("noble_info", role(InformationValueType.PLAYERS, InformationPresentation.SentenceKind.PLAYER_TRIPLE, "noble", DeliveryTiming.IMMEDIATE, false, null, "noble")),
            Map.entry("shugenja_info", role(InformationValueType.BOOLEAN, InformationPresentation.SentenceKind.BOOLEAN, "shugenja", DeliveryTiming.IMMEDIATE, false, null, "shugenja")),
            Map.entry("seamstress_info", role(InformationValueType.BOOLEAN, InformationPresentation.SentenceKind.BOOLEAN, "seamstress", DeliveryTiming.NEXT_MORNING, false, null, "seamstress")),
            Map.entry("chambermaid_info", role(InformationValueType.INTEGER, InformationPresentation.SentenceKind.COUNT_SENTENCE, "chambermaid", DeliveryTiming.NEXT_MORNING, false, null, "chambermaid")),
            Map.entry("nightwatchman_info", role(InformationValueType.PLAYER, InformationPresentation.SentenceKind.PLAYER, "nightwatchman", DeliveryTiming.NEXT_MORNING, false, null, "nightwatchman")),
            Map.entry("washerwoman_info", role(InformationValueType.CANDIDATE_ROLE, InformationPresentation.SentenceKind.CANDIDATE_ROLE, "candidate_role", DeliveryTiming.IMMEDIATE, false, RoleArchetype.VILLAGER, "washerwoman")),
            Map.entry("librarian_info", role(InformationValueType.CANDIDATE_ROLE, InformationPresentation.SentenceKind.CANDIDATE_ROLE, "candidate_role", DeliveryTiming.IMMEDIATE, false, RoleArchetype.BURDENER, "librarian")),
            Map.entry("investigator_info", role(InformationValueType.CANDIDATE_ROLE, InformationPresentation.SentenceKind.CANDIDATE_ROLE, "candidate_role", DeliveryTiming.IMMEDIATE, false, RoleArchetype.ACCOMPLICE, "investigator")),
            Map.entry("chef_info", role(InformationValueType.INTEGER, InformationPresentation.SentenceKind.INTEGER, "chef", DeliveryTiming.IMMEDIATE, false, null, "chef")),
            Map.entry("clockmaker_info", role(InformationValueType.INTEGER, InformationPresentation.SentenceKind.INTEGER, "clockmaker", DeliveryTiming.IMMEDIATE, false, null, "clockmaker")),
            Map.entry("grandmother_setup", role(InformationValueType.PLAYER_ROLE_PAIRS, InformationPresentation.SentenceKind.PLAYER_ROLE_PAIRS, "grandmother", DeliveryTiming.IMMEDIATE, false, null, "grandmother")),
            Map.entry("godfather_info", role(InformationValueType.ROLES, InformationPresentation.SentenceKind.ROLE_LIST, "godfather", DeliveryTiming.IMMEDIATE, false, null, "godfather")),
            Map.entry("empath_info", role(InformationValueType.INTEGER, InformationPresentation.SentenceKind.INTEGER, "empath", DeliveryTiming.NEXT_MORNING, false, null, "empath")),
            Map.entry("undertaker_info", role(InformationValueType.ROLE, InformationPresentation.SentenceKind.ROLE, "undertaker", DeliveryTiming.NEXT_MORNING, true, null, "undertaker")),
            Map.entry("oracle_info", role(InformationValueType.INTEGER, InformationPresentation.SentenceKind.INTEGER, "oracle", DeliveryTiming.NEXT_MORNING, false, null, "oracle")),
            Map.entry("town_crier_info", role(InformationValueType.BOOLEAN, InformationPresentation.SentenceKind.BOOLEAN, "town_crier", DeliveryTiming.NEXT_MORNING, false, null, "town_crier")),
            Map.entry("flowergirl_info", role(InformationValueType.BOOLEAN, InformationPresentation.SentenceKind.BOOLEAN, "flowergirl", DeliveryTiming.NEXT_MORNING, false, null, "flowergirl")),
            Map.entry("coroner_info", role(InformationValueType.BOOLEAN, InformationPresentation.SentenceKind.BOOLEAN, "coroner", DeliveryTiming.NEXT_MORNING, false, null, "coroner")),
            Map.entry("juggler_result", role(InformationValueType.INTEGER, InformationPresentation.SentenceKind.INTEGER, "juggler", DeliveryTiming.NEXT_MORNING, false, null, "juggler")),
            Map.entry("fortune_teller_info", role(InformationValueType.BOOLEAN, InformationPresentation.SentenceKind.BOOLEAN, "fortune_teller", DeliveryTiming.NEXT_MORNING, false, null, "fortune_teller")),
            Map.entry("dreamer_info", role(InformationValueType.ROLES, InformationPresentation.SentenceKind.ROLE_PAIR, "dreamer", DeliveryTiming.NEXT_MORNING, true, null, "dreamer")),
            Map.entry("ravenkeeper_info", role(InformationValueType.ROLE, InformationPresentation.SentenceKind.ROLE, "ravenkeeper", DeliveryTiming.IMMEDIATE, true, null, "ravenkeeper")),
            Map.entry("sage_info", role(InformationValueType.PLAYERS, InformationPresentation.SentenceKind.PLAYER_PAIR, "sage", DeliveryTiming.IMMEDIATE, false, null, "sage")),
            Map.entry("spy_grimoire", role(InformationValueType.GRIMOIRE, InformationPresentation.SentenceKind.GRIMOIRE, "grimoire", DeliveryTiming.IMMEDIATE, false, null, "spy")),
            Map.entry("lookout_info", role(InformationValueType.ROLES, InformationPresentation.SentenceKind.ROLE_LIST, "lookout", DeliveryTiming.NEXT_MORNING, true, null, "lookout")),
            Map.entry("hydra_execution_reveal", role(InformationValueType.ROLE, InformationPresentation.SentenceKind.ROLE, "hydra_execution_reveal", DeliveryTiming.IMMEDIATE, true, null, "hydra")),
            Map.entry("provocateur_registration_report", role(InformationValueType.ROLE, InformationPresentation.SentenceKind.ROLE, "provocateur_vote_registration", DeliveryTiming.NEXT_MORNING, true, null, "provocateur")),
            Map.entry("prosecutor_target", role(InformationValueType.PLAYER, InformationPresentation.SentenceKind.PLAYER, "prosecutor_target", DeliveryTiming.IMMEDIATE, false, null, "prosecutor")),
            Map.entry("provocateur_copy", role(InformationValueType.RECEIVED_INFORMATION, InformationPresentation.SentenceKind.RECEIVED_INFORMATION, "provocateur_received_information", DeliveryTiming.NEXT_MORNING, false, null, "provocateur"))
    );

    private InformationPresentations() {
    }

    /**
     * Returns the shared immutable table itself, so callers cannot alter it.
     */
    public static Map<String, InformationPresentation> all() {
        return PRESENTATIONS;
    }

    /**
     * An id that is not in the table raises IllegalArgumentException with the id in the message,
     * instead of returning null.
     */
    public static InformationPresentation require(String sourceId) {
        InformationPresentation presentation = PRESENTATIONS.get(sourceId);
        if (presentation == null) {
            throw new IllegalArgumentException("No information presentation for "
                    + sourceId);
        }
        return presentation;
    }
}
