/*
 * Defines the built-in role rule settings and the helpers that build them. Most integer settings
 * default to 0, meaning "derive from the roster": a resolver turns the configured number into the
 * value in play using the roster's public counts, and a feasibility check then tests that resolved
 * value against the roster and the player count. Every setting also checks the raw configured
 * value, rejecting negatives or values below 1. defaults() collects each setting in ALL with its
 * standard value written as text.
 */
package net.dornerex.veiled.config.role;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;

import net.dornerex.veiled.config.settings.GameSettingType;
import net.dornerex.veiled.config.validation.ConfigValidationIssue;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

public final class CoreRoleRuleSettings {
    private CoreRoleRuleSettings() {
    }

    /**
     * Zero resolves to the public villager count, e.g. 6 villagers gives 6; there is no
     * feasibility check.
     */
    public static final RoleRuleSetting<Integer> GENERAL_DAY_NUMBER = integer("generalDayNumber", "general", 0, true, "general_day_negative", (value, roster) -> value > 0 ? value : roster.publicCounts().villagers(), none());
    public static final RoleRuleSetting<Integer> HITMAN_TARGET_LIST_LENGTH = integer("hitmanTargetListLength", "hitman", 0, true, "hitman_length_negative",
            (value, roster) -> value > 0 ? value : roster.publicCounts().villagers() - 1,
            (value, context) -> {
                // Every check is skipped unless the roster can contain hitman.
                if (!context.roster().possibleRoleIds().contains("hitman")) {
                    return List.of();
                }
                // The upper bound is villagers plus burdeners: with 4 and 2, a length of 7 is
                // reported with 7 and 6 as arguments.
                int maximum = context.roster().publicCounts().villagers() + context.roster().publicCounts().burdeners();
                // Reached when the resolved value is not positive, e.g. automatic with 1 villager
                // resolves to 1 - 1 = 0.
                if (value < 1) {
                    return List.of(issue("hitman_length_unresolvable", "hitmanTargetListLength"));
                }
                return value > maximum
                        ? List.of(issue("hitman_length_exceeds_roster", "hitmanTargetListLength", value, maximum))
                        : List.of();
            });
    /**
     * Boolean settings have no automatic value, resolve to themselves and are never checked
     * against the roster.
     */
    public static final RoleRuleSetting<Boolean> HITMAN_PUBLIC_TARGET_LIST = bool("hitmanPublicTargetList", "hitman", false);
    public static final RoleRuleSetting<Boolean> HITMAN_SHOW_PROGRESS = bool("hitmanShowProgress", "hitman", true);
    /**
     * Flags a resolved threshold below 1 only when the roster can contain hunter, e.g. automatic
     * with zero villagers.
     */
    public static final RoleRuleSetting<Integer> HUNTER_TROPHY_THRESHOLD = integer("hunterTrophyThreshold", "hunter", 0, true, "hunter_threshold_negative",
            (value, roster) -> value > 0 ? value : roster.publicCounts().villagers(),
            (value, context) -> context.roster().possibleRoleIds().contains("hunter") && value < 1 ? List.of(issue("hunter_threshold_unresolvable", "hunterTrophyThreshold")) : List.of());
    public static final RoleRuleSetting<Integer> DEVOURER_WIN_THRESHOLD = integer("devourerWinThreshold", "devourer", 0, true, "devourer_threshold_negative",
            (value, roster) -> value > 0 ? value : roster.publicCounts().villagers(),
            (value, context) -> {
                if (!context.roster().possibleRoleIds().contains("devourer")) {
                    return List.of();
                }
                // One less than the player count, floored at 0; 8 players allow at most 7.
                int maximum = Math.max(0, context.playerCount() - 1);
                if (value < 1) {
                    return List.of(issue("devourer_threshold_unresolvable", "devourerWinThreshold"));
                }
                return value > maximum
                        ? List.of(issue("devourer_threshold_exceeds_players", "devourerWinThreshold", value, maximum))
                        : List.of();
            });
    /**
     * Not automatic: zeroIsAutomatic is false and the resolver returns the value unchanged, so 0
     * stays 0 and only negatives are flagged.
     */
    public static final RoleRuleSetting<Integer> PLAGUE_INFECTION_INTERVAL = integer("plagueInfectionInterval", "plaguebearer", 0, false, "plague_interval_negative", (value, roster) -> value, none());
    public static final RoleRuleSetting<Boolean> PLAGUE_SPREAD_BOTH_DIRECTIONS = bool("plagueSpreadBothDirections", "plaguebearer", false);
    /**
     * Zero resolves to villagers plus burdeners, e.g. 5 + 2 gives day 7.
     */
    public static final RoleRuleSetting<Integer> MARTYR_START_DAY = integer("martyrStartDay", "martyr", 0, true, "martyr_day_negative",
            (value, roster) -> value > 0 ? value : roster.publicCounts().villagers() + roster.publicCounts().burdeners(),
            (value, context) -> context.roster().possibleRoleIds().contains("martyr") && value < 1 ? List.of(issue("martyr_day_unresolvable", "martyrStartDay")) : List.of());
    /**
     * Zero resolves to villagers + 1, e.g. 6 villagers gives 7.
     */
    public static final RoleRuleSetting<Integer> DEMAGOGUE_EXECUTION_THRESHOLD = integer("demagogueExecutionThreshold", "demagogue", 0, true, "demagogue_threshold_negative",
            (value, roster) -> value > 0 ? value : roster.publicCounts().villagers() + 1,
            (value, context) -> {
                if (!context.roster().possibleRoleIds().contains("demagogue")) {
                    return List.of();
                }
                if (value < 1) {
                    return List.of(issue("demagogue_threshold_unresolvable", "demagogueExecutionThreshold"));
                }
                // The bound is the full player count, not one less as for the devourer.
                return value > context.playerCount()
                        ? List.of(issue("demagogue_threshold_exceeds_players", "demagogueExecutionThreshold", value, context.playerCount()))
                        : List.of();
            });
    public static final RoleRuleSetting<Boolean> PROVOCATEUR_COPIES_NIGHT_INFORMATION = bool("provocateurCopiesNightInformation", "provocateur", true);
    /**
     * Must be at least 1; these three share the issue code potential_probability_positive and
     * default to 3.
     */
    public static final RoleRuleSetting<Integer> POTENTIAL_ACTUAL_ACTION_DENOMINATOR = positive("potentialActualActionDenominator", "potential_man_villager", 3);
    public static final RoleRuleSetting<Integer> POTENTIAL_ACCURACY_DENOMINATOR = positive("potentialAccuracyDenominator", "potential_man_villager", 3);
    public static final RoleRuleSetting<Integer> POTENTIAL_MUTATION_DENOMINATOR = positive("potentialMutationDenominator", "potential_man_burdener", 3);

    /**
     * Must stay below the setting fields: static fields initialise in textual order, so List.of
     * would get null and fail class initialisation. Only settings listed here reach all() and
     * defaults().
     */
    private static final List<RoleRuleSetting<?>> ALL = List.of(
            GENERAL_DAY_NUMBER,
            HITMAN_TARGET_LIST_LENGTH,
            HITMAN_PUBLIC_TARGET_LIST,
            HITMAN_SHOW_PROGRESS,
            HUNTER_TROPHY_THRESHOLD,
            DEVOURER_WIN_THRESHOLD,
            PLAGUE_INFECTION_INTERVAL,
            PLAGUE_SPREAD_BOTH_DIRECTIONS,
            MARTYR_START_DAY,
            DEMAGOGUE_EXECUTION_THRESHOLD,
            PROVOCATEUR_COPIES_NIGHT_INFORMATION,
            POTENTIAL_ACTUAL_ACTION_DENOMINATOR,
            POTENTIAL_ACCURACY_DENOMINATOR,
            POTENTIAL_MUTATION_DENOMINATOR
    );

    public static List<RoleRuleSetting<?>> all() {
        return ALL;
    }

    public static RoleRuleConfig defaults() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (RoleRuleSetting<?> setting : ALL) {
            // Values are stored as text, e.g. "0" for integers and "true" for booleans.
            values.put(setting.id(), format(setting));
        }
        return new RoleRuleConfig(values);
    }

    /**
     * The generic helper binds the wildcard, so standardValue and format share one T.
     */
    private static <T> String format(RoleRuleSetting<T> setting) {
        return setting.format(setting.standardValue());
    }

    private static RoleRuleSetting<Integer> integer(
            String id,
            String owner,
            int standard,
            boolean zeroIsAutomatic,
            String negativeIssue,
            BiFunction<Integer, RosterConfiguration, Integer> resolver,
            RoleRuleFeasibility<Integer> feasibility
    ) {
        // Integer::parseInt throws NumberFormatException, which RoleRuleSetting.parse turns into
        // an invalid_input issue. Only 0 counts as automatic, and only when zeroIsAutomatic is
        // set.
        return new RoleRuleSetting<>(id, owner, GameSettingType.INTEGER, Integer.class, standard,
                Integer::parseInt, Object::toString,
                value -> value < 0 ? List.of(issue(negativeIssue, id, value)) : List.of(),
                value -> zeroIsAutomatic && value == 0, resolver, feasibility,
                RoleRuleDisclosure.PUBLIC_ROSTER_RULE);
    }

    private static RoleRuleSetting<Boolean> bool(String id, String owner, boolean standard) {
        return new RoleRuleSetting<>(id, owner, GameSettingType.BOOLEAN, Boolean.class, standard,
                raw -> {
                    // Case-insensitive, so "TRUE" parses; any other text throws and is reported as
                    // invalid_input by RoleRuleSetting.parse.
                    if (raw.equalsIgnoreCase("true")) {
                        return true;
                    }
                    if (raw.equalsIgnoreCase("false")) {
                        return false;
                    }
                    throw new IllegalArgumentException("Expected true or false");
                },
                Object::toString, value -> List.of(), value -> false, (value, roster) -> value,
                (value, context) -> List.of(), RoleRuleDisclosure.PUBLIC_ROSTER_RULE);
    }

    private static RoleRuleFeasibility<Integer> none() {
        return (value, context) -> List.of();
    }

    /**
     * Unlike integer(), it rejects 0 as well as negatives and never resolves from the roster.
     */
    private static RoleRuleSetting<Integer> positive(String id, String owner, int standard) {
        return new RoleRuleSetting<>(id, owner, GameSettingType.INTEGER, Integer.class, standard,
                Integer::parseInt, Object::toString,
                value -> value < 1 ? List.of(issue("potential_probability_positive", id, value)) : List.of(),
                value -> false, (value, roster) -> value, none(), RoleRuleDisclosure.PUBLIC_ROSTER_RULE);
    }

    private static ConfigValidationIssue issue(String code, String setting, Object... args) {
        // Arguments go through toString, so a number such as 7 reaches the issue as "7".
        return new ConfigValidationIssue(code, setting, Arrays.stream(args).map(Object::toString).toArray(String[]::new));
    }
}
