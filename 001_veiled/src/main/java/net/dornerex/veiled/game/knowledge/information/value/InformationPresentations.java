/*
 * Keeps a fixed table that maps information record ids to their InformationPresentation, and
 * resolves ids against it. Most entries go through role, which turns a role id into a
 * role.veiled.<id>.name label key, while the instigator entry passes a finished term key through
 * translated. Several records of one role share a label, such as the three lunatic records, and
 * provocateur_copy_report and provocateur_copy hold equal presentations. require also accepts a
 * collector_copy/ prefix and builds a relabelled copy of the wrapped id's presentation for it.
 */
package net.dornerex.veiled.game.knowledge.information.value;

import java.util.Map;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;

/**
 * Holds only static members, and its table is built once during class initialization, so a table
 * error such as a repeated key shows up as a failure on the first use of the class rather than at
 * a lookup.
 */
public final class InformationPresentations {
    /**
     * The role id is placed into the label key exactly as given, so an entry must pass the role's
     * own id, such as good_twin for twin_pair or potential_man_villager for potential_man_info,
     * rather than its record id.
     */
    private static InformationPresentation role(
            InformationValueType valueType,
            InformationPresentation.SentenceKind kind,
            String sentenceKey,
            DeliveryTiming deliveryTiming,
            boolean usesTargetPlayer,
            RoleArchetype candidateArchetype,
            String roleId) {
        // Only the label differs from translated: the lunatic records all get
        // role.veiled.lunatic.name while each keeps its own sentence key.
        return translated(
                valueType,
                kind,
                sentenceKey,
                deliveryTiming,
                usesTargetPlayer,
                candidateArchetype,
                "role.veiled." + roleId + ".name");
    }

    /**
     * Passes its arguments straight to the record constructor, which rejects a null label key;
     * role and the instigator entry both end up here.
     */
    private static InformationPresentation translated(
            InformationValueType valueType,
            InformationPresentation.SentenceKind kind,
            String sentenceKey,
            DeliveryTiming deliveryTiming,
            boolean usesTargetPlayer,
            RoleArchetype candidateArchetype,
            String sourceLabelTranslationKey) {
        // The arguments go across by position, and sentenceKey and the label key are both Strings,
        // so swapping them would still compile.
        return new InformationPresentation(
                valueType,
                kind,
                sentenceKey,
                deliveryTiming,
                usesTargetPlayer,
                candidateArchetype,
                sourceLabelTranslationKey);
    }

    /**
     * Map.ofEntries builds an unmodifiable map and throws during class initialization on a
     * duplicate key or a null key or value. Sentence keys are often shorter than record ids
     * (registrar_info uses registrar) or shared: washerwoman_info, librarian_info and
     * investigator_info all use candidate_role and differ only in candidateArchetype (VILLAGER,
     * BURDENER, ACCOMPLICE), the only entries that set one. valueType and kind vary independently,
     * so an INTEGER value reads as COUNT_SENTENCE in chambermaid_info, PLAYERS as PLAYER_PAIR or
     * PLAYER_TRIPLE, ROLES as ROLE_PAIR, and TEXT as VOTE_AUDIT.
     */
    private static final Map<String, InformationPresentation> PRESENTATIONS = Map.ofEntries(
            Map.entry("pariah_income_sent", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "pariah_income_sent",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "pariah")),
            Map.entry("pariah_income_received", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "pariah_income_received",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "pariah")),
            Map.entry("registrar_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "registrar",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "registrar")),
            Map.entry("tracker_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "tracker",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "tracker")),
            Map.entry("groundskeeper_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "groundskeeper",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "groundskeeper")),
            Map.entry("lunatic_identity", role(
                    InformationValueType.ROLE,
                    InformationPresentation.SentenceKind.ROLE,
                    "lunatic_identity",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "lunatic")),
            Map.entry("lunatic_succession", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "lunatic_succession",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "lunatic")),
            Map.entry("lunatic_fake_kill", role(
                    InformationValueType.PLAYERS,
                    InformationPresentation.SentenceKind.PLAYER_LIST,
                    "lunatic_choice",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "lunatic")),
            Map.entry("sentinel_info", role(
                    InformationValueType.PLAYERS,
                    InformationPresentation.SentenceKind.PLAYER_LIST,
                    "sentinel",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "sentinel")),
            Map.entry("cartographer_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "cartographer",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "cartographer")),
            Map.entry("potential_man_info", role(
                    InformationValueType.RECEIVED_INFORMATION,
                    InformationPresentation.SentenceKind.RECEIVED_INFORMATION,
                    "potential_action",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "potential_man_villager")),
            Map.entry("goon_slot", role(
                    InformationValueType.ARCHETYPE,
                    InformationPresentation.SentenceKind.ARCHETYPE,
                    "goon_slot",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "goon")),
            Map.entry("goon_allegiance", role(
                    InformationValueType.TEAM,
                    InformationPresentation.SentenceKind.TEAM,
                    "goon_team",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "goon")),
            Map.entry("twin_pair", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "twin_pair",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "good_twin")),
            Map.entry("hostage_identity", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "hostage_identity",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "hostage")),
            Map.entry("auditor_info", role(
                    InformationValueType.TEXT,
                    InformationPresentation.SentenceKind.VOTE_AUDIT,
                    "auditor",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "auditor")),
            Map.entry("apothecary_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "apothecary",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "apothecary")),
            Map.entry("infiltrator_info", role(
                    InformationValueType.PLAYERS,
                    InformationPresentation.SentenceKind.PLAYER_LIST,
                    "infiltrator",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "infiltrator")),
            Map.entry("instigator_safe_claims", translated(
                    InformationValueType.ROLES,
                    InformationPresentation.SentenceKind.ROLE_LIST,
                    "safe_claim",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "term.veiled.instigator.name")),
            Map.entry("snitch_safe_claims", role(
                    InformationValueType.ROLES,
                    InformationPresentation.SentenceKind.ROLE_LIST,
                    "snitch_safe_claim",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "snitch")),
            Map.entry("snitch_identity", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "snitch_identity",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "snitch")),
            Map.entry("steward_info", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "steward",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "steward")),
            Map.entry("knight_info", role(
                    InformationValueType.PLAYERS,
                    InformationPresentation.SentenceKind.PLAYER_PAIR,
                    "knight",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "knight")),
            Map.entry("noble_info", role(
                    InformationValueType.PLAYERS,
                    InformationPresentation.SentenceKind.PLAYER_TRIPLE,
                    "noble",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "noble")),
            Map.entry("shugenja_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "shugenja",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "shugenja")),
            Map.entry("seamstress_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "seamstress",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "seamstress")),
            Map.entry("chambermaid_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.COUNT_SENTENCE,
                    "chambermaid",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "chambermaid")),
            Map.entry("nightwatchman_info", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "nightwatchman",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "nightwatchman")),
            Map.entry("washerwoman_info", role(
                    InformationValueType.CANDIDATE_ROLE,
                    InformationPresentation.SentenceKind.CANDIDATE_ROLE,
                    "candidate_role",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    RoleArchetype.VILLAGER,
                    "washerwoman")),
            Map.entry("librarian_info", role(
                    InformationValueType.CANDIDATE_ROLE,
                    InformationPresentation.SentenceKind.CANDIDATE_ROLE,
                    "candidate_role",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    RoleArchetype.BURDENER,
                    "librarian")),
            Map.entry("investigator_info", role(
                    InformationValueType.CANDIDATE_ROLE,
                    InformationPresentation.SentenceKind.CANDIDATE_ROLE,
                    "candidate_role",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    RoleArchetype.ACCOMPLICE,
                    "investigator")),
            Map.entry("chef_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "chef",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "chef")),
            Map.entry("clockmaker_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "clockmaker",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "clockmaker")),
            Map.entry("grandmother_setup", role(
                    InformationValueType.PLAYER_ROLE_PAIRS,
                    InformationPresentation.SentenceKind.PLAYER_ROLE_PAIRS,
                    "grandmother",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "grandmother")),
            Map.entry("godfather_info", role(
                    InformationValueType.ROLES,
                    InformationPresentation.SentenceKind.ROLE_LIST,
                    "godfather",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "godfather")),
            Map.entry("empath_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "empath",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "empath")),
            Map.entry("bellkeeper_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "bellkeeper",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "bellkeeper")),
            Map.entry("undertaker_info", role(
                    InformationValueType.ROLE,
                    InformationPresentation.SentenceKind.ROLE,
                    "undertaker",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "undertaker")),
            Map.entry("oracle_info", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "oracle",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "oracle")),
            Map.entry("town_crier_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "town_crier",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "town_crier")),
            Map.entry("flowergirl_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "flowergirl",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "flowergirl")),
            Map.entry("coroner_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "coroner",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "coroner")),
            Map.entry("juggler_result", role(
                    InformationValueType.INTEGER,
                    InformationPresentation.SentenceKind.INTEGER,
                    "juggler",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "juggler")),
            Map.entry("fortune_teller_info", role(
                    InformationValueType.BOOLEAN,
                    InformationPresentation.SentenceKind.BOOLEAN,
                    "fortune_teller",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "fortune_teller")),
            Map.entry("dreamer_info", role(
                    InformationValueType.ROLES,
                    InformationPresentation.SentenceKind.ROLE_PAIR,
                    "dreamer",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "dreamer")),
            Map.entry("ravenkeeper_info", role(
                    InformationValueType.ROLE,
                    InformationPresentation.SentenceKind.ROLE,
                    "ravenkeeper",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "ravenkeeper")),
            Map.entry("sage_info", role(
                    InformationValueType.PLAYERS,
                    InformationPresentation.SentenceKind.PLAYER_PAIR,
                    "sage",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "sage")),
            Map.entry("spy_grimoire", role(
                    InformationValueType.GRIMOIRE,
                    InformationPresentation.SentenceKind.GRIMOIRE,
                    "grimoire",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "spy")),
            Map.entry("lookout_info", role(
                    InformationValueType.ROLES,
                    InformationPresentation.SentenceKind.ROLE_LIST,
                    "lookout",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "lookout")),

            Map.entry("hydra_execution_reveal", role(
                    InformationValueType.ROLE,
                    InformationPresentation.SentenceKind.ROLE,
                    "hydra_execution_reveal",
                    DeliveryTiming.IMMEDIATE,
                    true,
                    null,
                    "hydra")),
            Map.entry("provocateur_registration_report", role(
                    InformationValueType.ROLE,
                    InformationPresentation.SentenceKind.ROLE,
                    "provocateur_vote_registration",
                    DeliveryTiming.NEXT_MORNING,
                    true,
                    null,
                    "provocateur")),
            Map.entry("prosecutor_target", role(
                    InformationValueType.PLAYER,
                    InformationPresentation.SentenceKind.PLAYER,
                    "prosecutor_target",
                    DeliveryTiming.IMMEDIATE,
                    false,
                    null,
                    "prosecutor")),
            Map.entry("provocateur_copy_report", role(
                    InformationValueType.RECEIVED_INFORMATION,
                    InformationPresentation.SentenceKind.RECEIVED_INFORMATION,
                    "provocateur_received_information",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "provocateur")),
            Map.entry("provocateur_copy", role(
                    InformationValueType.RECEIVED_INFORMATION,
                    InformationPresentation.SentenceKind.RECEIVED_INFORMATION,
                    "provocateur_received_information",
                    DeliveryTiming.NEXT_MORNING,
                    false,
                    null,
                    "provocateur")));

    /**
     * Private, so no instance is made; all access goes through the static all and require.
     */
    private InformationPresentations() {
    }

    /**
     * Returns the same unmodifiable table on every call, so callers cannot add or change entries;
     * it holds no collector_copy/ ids, since require builds those on demand.
     */
    public static Map<String, InformationPresentation> all() {
        return PRESENTATIONS;
    }

    /**
     * A null id throws NullPointerException from startsWith, and an id with no entry throws
     * IllegalArgumentException.
     */
    public static InformationPresentation require(String recordId) {
        // Prefixed ids reuse the wrapped record's wording and timing but credit the collector: for
        // collector_copy/chef_info the wrapped id is chef_info, and the copy differs only in its
        // label key, role.veiled.collector.name.
        if (recordId.startsWith("collector_copy/")) {
            // Because the call is recursive, a nested prefix such as
            // collector_copy/collector_copy/chef_info also resolves, and an unknown wrapped id
            // fails with a message that names the inner id rather than the full one.
            var original = require(recordId.substring("collector_copy/".length()));
            // A new record is built on each call rather than stored, so repeated calls return
            // equal but separate objects.
            return new InformationPresentation(
                    original.valueType(),
                    original.kind(),
                    original.sentenceKey(),
                    original.deliveryTiming(),
                    original.usesTargetPlayer(),
                    original.candidateArchetype(),
                    "role.veiled.collector.name");
        }
        // Unprefixed ids must match a table key exactly; there is no fallback.
        var presentation = PRESENTATIONS.get(recordId);
        if (presentation == null) {
            throw new IllegalArgumentException("No information presentation for " + recordId);
        }
        return presentation;
    }
}
