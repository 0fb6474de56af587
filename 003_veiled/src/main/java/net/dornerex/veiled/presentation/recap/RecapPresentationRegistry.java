/*
 * Keeps a table of recap message keys and the argument kinds each one takes, and uses it to check
 * recap messages, check translation templates and choose fallback keys for ids it does not know.
 * Two immutable tables are built once when the class loads: CONTRACTS, from the key lists in
 * contracts(), and RESOURCE_NAMES, the name keys found in both bundled language files, which are
 * read with Gson. The lookup methods return the requested key when a table holds it and otherwise
 * an unknown-value key. validate walks a message tree recursively within the protocol's depth and
 * list limits, and validateTemplates checks every contracted key's template. Class initialization
 * fails if a language resource is missing or unreadable, or if a contract key is registered twice.
 */
package net.dornerex.veiled.presentation.recap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.network.recap.RecapProtocol;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapRole;
import net.dornerex.veiled.presentation.text.TranslationTemplate;
import net.dornerex.veiled.presentation.text.VeiledMarkup;

public final class RecapPresentationRegistry {

    /**
     * Argument kinds a contract can require, one per argument position. COMPOSITION is the only
     * kind that accepts more than one argument class: it takes either a nested message or a
     * sequence.
     */
    private enum Type {
        PLAYER,
        ROLE,
        TEXT,
        NUMBER,
        NESTED,
        SEQUENCE,
        COMPOSITION,
        TEAM,
        ARCHETYPE,
        TERM
    }

    /**
     * Short aliases keep the contract lines compact. TEAM, ARCHETYPE and TERM have no alias, so
     * they are written out as Type.TEAM and so on.
     */
    private static final Type P = Type.PLAYER;
    private static final Type R = Type.ROLE;
    private static final Type T = Type.TEXT;
    private static final Type N = Type.NUMBER;
    private static final Type M = Type.NESTED;
    private static final Type S = Type.SEQUENCE;
    private static final Type C = Type.COMPOSITION;
    /**
     * Both tables are immutable once built, so after class initialization they are only read.
     */
    private static final Map<String, List<Type>> CONTRACTS = contracts();
    private static final Set<String> RESOURCE_NAMES = resourceNames();

    private RecapPresentationRegistry() {
    }

    /**
     * Checks CONTRACTS rather than RESOURCE_NAMES because ending titles are result keys, not
     * language-file names. For example, id saint_executed gives
     * result.veiled.ending.saint_executed.title, which is registered with no arguments. An
     * unlisted id gives result.veiled.ending.unknown.title instead.
     */
    public static RecapMessage endingTitle(final String id) {
        final String key = "result.veiled.ending." + id + ".title";
        return RecapMessage.of(CONTRACTS.containsKey(key) ? key : "result.veiled.ending.unknown.title");
    }

    /**
     * A null key is rejected before the set lookup. The prefix test matters because RESOURCE_NAMES
     * also holds role, team, archetype and status keys, and none of those should pass as an
     * ability name. Only ability keys ending in .name are in the set at all.
     */
    public static RecapMessage abilityName(final String key) {
        return RecapMessage.of(key != null
                && RESOURCE_NAMES.contains(key)
                && key.startsWith("ability.veiled.")
                ? key
                : "result.veiled.value.unknown_ability");
    }

    /**
     * The status key is accepted only if every bundled language file defines it. Otherwise the
     * generic unknown-status key is returned.
     */
    public static RecapMessage statusName(final String id) {
        final String key = "status.veiled." + id;
        return RecapMessage.of(RESOURCE_NAMES.contains(key) ? key : "result.veiled.value.unknown_status");
    }

    /**
     * Returns a bare key string rather than a RecapMessage. An id whose name key is missing from
     * either language file maps to the unknown-role key.
     */
    public static String roleNameKey(final String id) {
        final String key = "role.veiled." + id + ".name";
        return RESOURCE_NAMES.contains(key) ? key : "result.veiled.value.unknown_role";
    }

    /**
     * Prefers the role's own name key when it is shared by the language files and lies in the role
     * namespace. Otherwise it derives the key from the role id, which can in turn fall back to the
     * unknown-role key. The role itself must not be null, since nameKey() is called on it
     * directly.
     */
    public static String roleNameKey(final RecapRole role) {
        return RESOURCE_NAMES.contains(role.nameKey())
                && role.nameKey().startsWith("role.veiled.")
                ? role.nameKey()
                : roleNameKey(role.id());
    }

    /**
     * Validation starts at depth 0. Each nested message or sequence item below it is checked one
     * level deeper.
     */
    public static void validate(final RecapMessage message) {
        validate(message, 0);
    }

    /**
     * Loops over the contracts, not over the translations, so extra translation keys are ignored
     * while a missing contracted key fails at once. It stops at the first problem it finds.
     * Knowledge keys are checked here as well, since they are stored in CONTRACTS too.
     */
    public static void validateTemplates(final Map<String, String> translations) {
        for (final Map.Entry<String, List<Type>> contract : CONTRACTS.entrySet()) {
            final String template = translations.get(contract.getKey());
            if (template == null) {
                throw new IllegalArgumentException("Missing recap template: " + contract.getKey());
            }
            // The non-greedy pattern finds each [[...]] markup span separately. A % anywhere
            // inside such a span is rejected, so placeholders may only appear outside markup.
            final Matcher markup = Pattern.compile("\\[\\[.*?]]").matcher(template);
            while (markup.find()) {
                if (markup.group().contains("%")) {
                    throw new IllegalArgumentException("Placeholder inside markup: " + contract.getKey());
                }
            }
            // Slot indices go into a set, so a slot used twice counts once. For a two-argument
            // contract, a template that uses the first slot twice and never the second yields one
            // distinct index, and it is rejected as having an unused argument.
            final HashSet<Integer> slots = new HashSet<>();
            for (final TranslationTemplate.Part part : TranslationTemplate.parse(
                    template, contract.getValue().size())) {
                if (part instanceof TranslationTemplate.Slot slot) {
                    slots.add(slot.index());
                }
            }
            if (slots.size() != contract.getValue().size()) {
                throw new IllegalArgumentException("Unused recap argument: " + contract.getKey());
            }
            // Every role token in the markup must have a matching role.veiled.<id>.name entry in
            // the same translations map that is being checked.
            for (final VeiledMarkup.Token token : VeiledMarkup.parse(template).tokens()) {
                if (token.kind() == VeiledMarkup.TokenKind.ROLE
                        && !translations.containsKey("role.veiled." + token.id() + ".name")) {
                    throw new IllegalArgumentException("Unknown recap role reference");
                }
            }
            // Phrase fragments are embedded in sentences and must not end with punctuation
            if ((contract.getKey().endsWith(".chain_after")
                    || contract.getKey().endsWith(".chain_subject")
                    || contract.getKey().endsWith(".clause"))
                    && template.matches(".*[.!?]$")) {
                throw new IllegalArgumentException("Sentence punctuation in recap phrase");
            }
        }
    }

    /**
     * The depth check is a strict greater-than, so a message exactly at the limit is still
     * accepted and only one level past it fails. A null message anywhere in the tree is rejected
     * here as well.
     */
    private static void validate(final RecapMessage message, final int depth) {
        if (message == null || depth > RecapProtocol.LIMITS.maxTextDepth()) {
            throw new IllegalArgumentException("Invalid recap message depth");
        }
        // Result keys carry their argument kinds in CONTRACTS. A few language-file name keys are
        // allowed as messages with no arguments.
        List<Type> types = CONTRACTS.get(message.key());
        // Plain name keys from the language files take no arguments
        if (types == null
                && RESOURCE_NAMES.contains(message.key())
                && (message.key().startsWith("ability.veiled.")
                || message.key().startsWith("team.veiled.")
                || message.key().startsWith("archetype.veiled.")
                || message.key().startsWith("status.veiled."))) {
            types = List.of();
        }
        // Role name keys are in RESOURCE_NAMES but are not among the accepted prefixes, so a bare
        // role key used as a message key fails here. The number of arguments must match the
        // contract exactly, with no optional trailing arguments.
        if (types == null || types.size() != message.arguments().size()) {
            throw new IllegalArgumentException("Unknown recap key or argument count: " + message.key());
        }
        // Arguments are checked by position against the contract. The first mismatch throws with
        // its index.
        for (int i = 0; i < types.size(); i++) {
            final RecapMessage.Argument argument = message.arguments().get(i);
            final boolean valid = switch (types.get(i)) {
                case PLAYER -> argument instanceof RecapMessage.Player;
                // Role ids must be 1 to 128 characters long, made of lowercase letters, digits and
                // underscores, so an uppercase letter or a dot fails.
                case ROLE -> argument instanceof RecapMessage.Role role
                        && role.id().matches("[a-z0-9_]{1,128}");
                case TEXT -> argument instanceof RecapMessage.Text;
                case NUMBER -> argument instanceof RecapMessage.Number;
                case NESTED -> argument instanceof RecapMessage.Nested;
                case SEQUENCE -> argument instanceof RecapMessage.Sequence;
                case COMPOSITION -> argument instanceof RecapMessage.Nested
                        || argument instanceof RecapMessage.Sequence;
                case TEAM -> argument instanceof RecapMessage.TeamRef;
                case ARCHETYPE -> argument instanceof RecapMessage.ArchetypeRef;
                case TERM -> argument instanceof RecapMessage.TermRef;
            };
            if (!valid) {
                throw new IllegalArgumentException("Invalid argument " + i + " for " + message.key());
            }
            // Recursion runs only after the kind check has passed, so a Nested argument is only
            // descended into from a NESTED or COMPOSITION position.
            if (argument instanceof RecapMessage.Nested nested) {
                validate(nested.value(), depth + 1);
            }
            // The list length is capped before any item is walked. All items share the same depth,
            // so the depth limit bounds how deep messages nest, not how many there are.
            if (argument instanceof RecapMessage.Sequence sequence) {
                if (sequence.values().size() > RecapProtocol.LIMITS.maxListEntries()) {
                    throw new IllegalArgumentException("Recap sequence exceeds limit");
                }
                for (final RecapMessage item : sequence.values()) {
                    validate(item, depth + 1);
                }
            }
        }
    }

    // Collects the name keys present in every bundled language file
    private static Set<String> resourceNames() {
        // common starts as null so that the first locale's set becomes the base. Each later locale
        // intersects with it, so a key defined only in en_us is dropped.
        Set<String> common = null;
        for (final String locale : List.of("en_us", "de_de")) {
            final String path = "/assets/veiled/lang/" + locale + ".json";
            try (final InputStream input = RecapPresentationRegistry.class
                    .getResourceAsStream(path)) {
                // getResourceAsStream returns null for a resource that is not on the classpath.
                // That case becomes an explicit failure instead of a later NullPointerException.
                if (input == null) throw new IllegalStateException("Missing language resource " + path);
                // getAsJsonObject expects the file's top level to be a JSON object of translation
                // keys.
                final JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                final Set<String> names = new HashSet<>();
                // Role and ability keys count only when they end in .name, so for example
                // role.veiled.x.name is kept and role.veiled.x.description is not. Team, archetype
                // and status keys are kept whatever their suffix.
                for (final String key : json.keySet()) {
                    if ((key.startsWith("role.veiled.")
                            || key.startsWith("ability.veiled."))
                            && key.endsWith(".name")) {
                        names.add(key);
                    }
                    if (key.startsWith("team.veiled.")
                            || key.startsWith("archetype.veiled.")) {
                        names.add(key);
                    }
                    if (key.startsWith("status.veiled.")) {
                        names.add(key);
                    }
                }
                if (common == null) common = names;
                else common.retainAll(names);
            } catch (final IOException exception) {
                throw new IllegalStateException("Cannot load language resource " + path, exception);
            }
        }
        // common is never null here because the locale list is not empty. The copy makes the set
        // immutable.
        return Set.copyOf(common);
    }

    /**
     * Each space-separated key gets the result.veiled. prefix and the same immutable argument
     * list. Passing no types registers a key that takes no arguments. A second put for the same
     * key throws, which catches repeated names within and across the key lists.
     */
    private static void add(final Map<String, List<Type>> map, final String keys, final Type... types) {
        for (final String key : keys.split(" ")) {
            if (map.put("result.veiled." + key, List.of(types)) != null) {
                throw new IllegalStateException("Duplicate recap key " + key);
            }
        }
    }

    private static Map<String, List<Type>> contracts() {
        final Map<String, List<Type>> m = new HashMap<>();
        // These keys all take no arguments.
        add(m, "winning.good winning.bad winning.aborted vote.yes vote.no ending.unknown.title "
                        + "value.no_match history.board.threshold_failed history.board.not_placed "
                        + "history.information.unreliable ballot.reason.no_ghost_vote "
                        + "ballot.reason.devoured_unattributed ballot.reason.first_yes_cancelled_unattributed"
        );
        final String endings = "standard_good_no_instigator standard_bad_final_three "
                + "mayor_no_execution trap_maker_attacked saint_executed heretic_execution "
                + "goblin_execution fearmonger_execution prosecutor_execution martyr_executed "
                + "demagogue_executions turncoat_execution klutz_chose_evil mastermind_execution "
                + "good_twin_executed general_deadline hitman_contract_complete hunter_trophies "
                + "devourer_threshold plaguebearer_infection";
        final String modifiers = "scarlet_succession imp_succession greater_imp_succession "
                + "hydra_succession fang_gu_jump snake_charm mastermind_hold mayor_hold "
                + "twin_bond general_objective hitman_unfinished vendetta_aftermath "
                + "execution_pardon execution_veto fool_survival death_deferred "
                + "night_deferred ability_devoured borrowed_rule redirected_succession "
                + "decisive_registration";
        final String interactions = "pardon_mayor veto_mayor pardon_saint_mayor scarlet_hitman "
                + "scarlet_martyr scarlet_saint scarlet_heretic scarlet_general "
                + "scarlet_good mastermind_execution mastermind_no_execution "
                + "mastermind_saint heretic_saint mayor_general registration_klutz "
                + "registration_heretic hydra_good imp_evil";
        // Each ending id yields three keys with no arguments. For example, saint_executed gives
        // ending.saint_executed.title, .phrase and .chain_subject. The chain_subject keys are
        // among those that validateTemplates checks for closing punctuation.
        for (final String id : endings.split(" ")) {
            add(m, "ending." + id + ".title ending." + id + ".phrase ending." + id + ".chain_subject");
        }
        // Each modifier id yields title, phrase and chain_after keys with no arguments, and
        // validateTemplates forbids closing punctuation in the chain_after key.
        for (final String id : modifiers.split(" ")) {
            add(m, "modifier." + id + ".title modifier." + id + ".phrase modifier." + id + ".chain_after");
        }
        // Keys that only some ids have are added here one by one. A key that the loops already
        // produced would trip the duplicate check.
        add(m, "ending.unknown.chain_subject ending.hitman_contract_complete.chain_object");
        add(m, "modifier.snake_charm.chain_subject modifier.scarlet_succession.chain_subject");
        // Interactions get a title and a clause. Clause keys are also subject to the phrase
        // punctuation rule.
        for (final String id : interactions.split(" ")) {
            add(m, "interaction." + id + ".title interaction." + id + ".clause");
        }
        add(m, "ending.hitman_contract_complete.clause ending.trap_maker_attacked.clause "
                + "ending.standard_good_no_instigator.subtitle");
        // Subtitles are the keys that carry arguments, grouped by their argument lists. Here every
        // key takes a single player.
        add(m, "ending.mayor_no_execution.subtitle ending.trap_maker_attacked.subtitle "
                        + "ending.saint_executed.subtitle ending.goblin_execution.subtitle "
                        + "ending.good_twin_executed.subtitle ending.general_deadline.subtitle "
                        + "ending.hitman_contract_complete.subtitle ending.plaguebearer_infection.subtitle",
                P);
        add(m, "ending.standard_bad_final_three.subtitle", P, R);
        add(m, "ending.heretic_execution.subtitle", P, R, P);
        add(m, "ending.fearmonger_execution.subtitle ending.prosecutor_execution.subtitle "
                        + "ending.demagogue_executions.subtitle ending.turncoat_execution.subtitle "
                        + "ending.klutz_chose_evil.subtitle ending.mastermind_execution.subtitle",
                P, P);
        add(m, "ending.martyr_executed.subtitle ending.hunter_trophies.subtitle "
                + "ending.devourer_threshold.subtitle", P, N);
        add(m, "modifier.scarlet_succession.subtitle modifier.snake_charm.subtitle", P, R, P);
        add(m, "modifier.imp_succession.subtitle modifier.greater_imp_succession.subtitle "
                        + "modifier.hydra_succession.subtitle modifier.fang_gu_jump.subtitle "
                        + "modifier.mastermind_hold.subtitle modifier.twin_bond.subtitle "
                        + "modifier.execution_pardon.subtitle modifier.execution_veto.subtitle "
                        + "modifier.execution_pardon.blocked_saint.subtitle",
                P, P);
        add(m, "modifier.general_objective.subtitle modifier.hitman_unfinished.subtitle "
                + "modifier.vendetta_aftermath.subtitle modifier.fool_survival.subtitle "
                + "modifier.death_deferred.subtitle modifier.night_deferred.subtitle "
                + "modifier.mastermind_hold.released.subtitle", P);
        add(m, "modifier.mayor_hold.subtitle", P, M);
        add(m, "modifier.ability_devoured.subtitle", P, P, M);
        add(m, "modifier.borrowed_rule.subtitle modifier.borrowed_rule.ending.subtitle", P, R);
        add(m, "modifier.redirected_succession.subtitle", P, P, P);
        add(m, "modifier.redirected_succession.fallback.subtitle", P, P);
        add(m, "modifier.decisive_registration.subtitle", P, R, P);
        add(m, "modifier.decisive_registration.team.subtitle", P, Type.TEAM, P);
        add(m, "modifier.decisive_registration.detail.subtitle", P, R, R);
        add(m, "modifier.twin_bond.released.subtitle", P, M);
        add(m, "ending.shared_execution.subtitle", P, M, M);
        add(m, "ending.inherited_progress.subtitle", P, R, P);
        add(m, "ending.claim_owner.subtitle", P, R);
        add(m, "ending.claim.subtitle");
        add(m, "value.unknown_ability value.unknown_role value.unknown_status value.direction.clockwise value.direction.counterclockwise");
        add(m, "history.aborted");
        add(m, "modifier.blocked_claim.subtitle modifier.released_claim.subtitle", P, M);
        add(m, "history.win_blocked history.win_released history.win_withdrawn", P, M);
        add(m, "history.information.registration_team", P, Type.TEAM, Type.TEAM);
        add(m, "history.information.registration_archetype", P, Type.ARCHETYPE, Type.ARCHETYPE);
        add(m, "history.information.unreliable.poisoned history.information.unreliable.dud_ability "
                + "history.information.unreliable.devoured history.information.unreliable.forced");
        // These keys join two composed parts, each of which may be a nested message or a sequence.
        add(m, "chain.enabled chain.delayed chain.sequence chain.sequence_joint chain.gave_way "
                + "chain.overcome chain.history_joint_decision chain.before_interaction list.pair", C, C);
        add(m, "chain.joint_decision", C);
        add(m, "history.start.actual", P, R);
        add(m, "history.start.apparent history.role_change", P, R, R);
        add(m, "history.execution.died history.execution.survived history.death history.revival "
                + "history.board.added", P);
        add(m, "history.nomination_interrupted history.nomination_unavailable history.board.replaced", P, P);
        // In order, a nomination takes two players, two numbers and one nested message.
        add(m, "history.nomination", P, P, N, N, M);
        add(m, "history.choice", P, S, M);
        add(m, "history.pass history.choice_without_target history.action.cancelled "
                        + "history.resolution.applied history.resolution.no_effect "
                        + "history.resolution.passed history.resolution.invalidated "
                        + "history.resolution.cancelled_at_match_end history.information.delivered "
                        + "history.information.terminal",
                P, M);
        add(m, "history.information.mechanical", M);
        add(m, "history.outcome", M);
        add(m, "history.status", P, M);
        add(m, "history.information.subject", P, S, M, M);
        add(m, "history.information.source", P, M, M);
        add(m, "history.information.subject_unknown_source", P, S, M);
        add(m, "history.information.generated history.information.generated_undelivered", P, M);
        add(m, "history.information.registration", P, R, R);
        add(m, "history.protected history.attacked", P);
        add(m, "history.team_change", P, Type.TEAM, Type.TEAM);
        add(m, "history.information.after_outcome");
        add(m, "history.information.source_starting history.information.source_night "
                        + "history.information.source_morning history.information.source_free_day "
                        + "history.information.source_meeting history.information.source_return_home "
                        + "history.information.source_match_end",
                N);
        add(m, "history.information.not_delivered", M, P);
        add(m, "history.board.blocked", M);
        add(m, "history.admin_input", T, P);
        add(m, "history.role_change.admin", P, R, R, T);
        add(m, "history.admin_execution", M, T);
        add(m, "value.player", P);
        add(m, "value.role", R);
        add(m, "value.number", N);
        add(m, "value.text", T);
        add(m, "value.list", S);
        add(m, "value.player_role", P, R);
        add(m, "value.candidates", S, R);
        add(m, "value.received", P, M);
        add(m, "value.team", Type.TEAM);
        add(m, "value.archetype", Type.ARCHETYPE);
        add(m, "value.term", Type.TERM);
        add(m, "ballot.reason.master_without_base_yes ballot.reason.master_unlocked "
                + "ballot.reason.master_intervention ballot.reason.devoured", P);
        add(m, "ballot.reason.first_yes_cancelled ballot.reason.forced_yes", P, M);
        add(m, "ballot.reason.forced_yes_rule", P, R);
        add(m, "history.board.score_required", N, N);
        add(m, "history.board.qualification_block", P, R);
        add(m, "history.board.threshold_bypassed history.board.qualification_blocked "
                + "history.board.nominee_dead history.board.already_on_board history.board.score_too_low");
        // Knowledge keys are put directly without add. They have no result.veiled. prefix and no
        // duplicate check, so a repeated key would silently replace the earlier entry.
        for (final String key : List.of("shugenja.clockwise", "shugenja.anticlockwise", "bellkeeper.yes", "bellkeeper.no")) {
            m.put("knowledge.veiled." + key, List.of());
        }
        for (final String key : List.of("seamstress.same", "seamstress.different",
                "chambermaid.none", "chambermaid.one", "chambermaid.both",
                "knight")) {
            m.put("knowledge.veiled." + key, List.of(P, P));
        }
        m.put("knowledge.veiled.noble", List.of(P, P, P));
        for (final String key : List.of("steward", "nightwatchman", "snitch_identity")) {
            m.put("knowledge.veiled." + key, List.of(P));
        }
        for (final String key : List.of("apothecary.yes", "apothecary.no", "auditor.no_votes", "auditor.matched",
                "auditor.differed", "infiltrator.none")) {
            m.put("knowledge.veiled." + key, List.of(N, P));
        }
        // The only infiltrator variant with a sequence argument, added after its number-and-player
        // form.
        m.put("knowledge.veiled.infiltrator", List.of(N, P, S));
        m.put("knowledge.veiled.safe_claim.one", List.of(S));
        m.put("knowledge.veiled.safe_claim.many", List.of(S));
        m.put("knowledge.veiled.role_article", List.of(R));
        m.put("knowledge.veiled.snitch_safe_claim", List.of(P, S));
        add(m, "ballot.title", P, P);
        add(m, "ballot.vote ballot.vote.pending", P, M);
        add(m, "ballot.vote.modified", P, M, M, M);
        add(m, "ballot.vote.modified_unexplained ballot.vote.pending_master", P, M, M);
        add(m, "ballot.vote.not_reached ballot.vote.ineligible", P);
        // Map.copyOf freezes the table, so the lookups and validation read a map that cannot
        // change.
        return Map.copyOf(m);
    }
}
