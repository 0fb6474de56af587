/*
 * Declares the built-in role rule settings as constants, each made by the integer or bool helper,
 * and keeps them in one fixed list that all() returns and defaults() walks. Integer settings
 * reject negative configured values. Where zero is marked automatic, the resolver turns a zero
 * into a count taken from the roster's public counts. Their feasibility checks, where present,
 * report nothing unless the owning role id is among the roster's possible role ids, and otherwise
 * bound the resolved number. Boolean settings accept only true or false, ignoring case, and never
 * report issues.
 */
package net.dornerex.veiled.config.role;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;

import net.dornerex.veiled.config.ConfigValidationIssue;
import net.dornerex.veiled.config.GameSettingType;
import net.dornerex.veiled.game.role.RosterConfiguration;

public final class CoreRoleRuleSettings {
    private CoreRoleRuleSettings() {
    }

    /**
     * Zero, the standard value, resolves to the public villager count, so 4 villagers give day 4;
     * any positive value is kept as is.
     */
    public static final RoleRuleSetting<Integer> GENERAL_DAY_NUMBER = integer(
            "generalDayNumber", "general", 0, true,
            "general_day_negative", (value, roster) -> value > 0 ? value : roster.publicCounts().villagers(),
            none());

    /**
     * Zero resolves to villagers minus one: 5 villagers give 4, but a single villager gives 0,
     * which the check below reports as unresolvable.
     */
    public static final RoleRuleSetting<Integer> HITMAN_TARGET_LIST_LENGTH = integer(
            "hitmanTargetListLength", "hitman", 0, true,
            "hitman_length_negative", (value, roster) -> value > 0 ? value : roster.publicCounts().villagers() - 1,
            (value, context) -> {
                // Without a possible hitman in the roster no check applies, so even an
                // unresolvable value passes.
                if (!context.roster().possibleRoleIds().contains("hitman")) {
                    return List.of();
                }

                // The bound counts villagers plus burdeners: with 3 and 2 the limit is 5, so a
                // configured 6 yields hitman_length_exceeds_roster with arguments 6 and 5.
                int maximum = context.roster().publicCounts().villagers()
                        + context.roster().publicCounts().burdeners();
                // Tested before the bound because a resolved 0 never exceeds a maximum of zero or
                // more and would otherwise pass.
                if (value < 1) {
                    return List.of(issue("hitman_length_unresolvable", "hitmanTargetListLength"));
                }

                return value > maximum
                        ? List.of(issue("hitman_length_exceeds_roster", "hitmanTargetListLength", value, maximum))
                        : List.of();
            });

    public static final RoleRuleSetting<Boolean> HITMAN_PUBLIC_TARGET_LIST = bool(
            "hitmanPublicTargetList", "hitman", false);

    public static final RoleRuleSetting<Boolean> HITMAN_SHOW_PROGRESS = bool(
            "hitmanShowProgress", "hitman", true);

    /**
     * Zero resolves to the villager count; only a resolved value below 1 is reported, and there is
     * no upper bound.
     */
    public static final RoleRuleSetting<Integer> HUNTER_TROPHY_THRESHOLD = integer(
            "hunterTrophyThreshold", "hunter", 0, true,
            "hunter_threshold_negative", (value, roster) -> value > 0 ? value : roster.publicCounts().villagers(),
            (value, context) -> context.roster().possibleRoleIds().contains("hunter") && value < 1
                    ? List.of(issue("hunter_threshold_unresolvable", "hunterTrophyThreshold"))
                    : List.of());

    /**
     * Zero resolves to the villager count, then the check caps the result at one less than the
     * player count.
     */
    public static final RoleRuleSetting<Integer> DEVOURER_WIN_THRESHOLD = integer(
            "devourerWinThreshold", "devourer", 0, true,
            "devourer_threshold_negative", (value, roster) -> value > 0 ? value : roster.publicCounts().villagers(),
            (value, context) -> {
                if (!context.roster().possibleRoleIds().contains("devourer")) {
                    return List.of();
                }

                // Math.max keeps the cap at 0 instead of -1 when there are no players; 8 players
                // allow at most 7.
                int maximum = Math.max(0, context.playerCount() - 1);
                if (value < 1) {
                    return List.of(issue("devourer_threshold_unresolvable", "devourerWinThreshold"));
                }

                return value > maximum
                        ? List.of(issue("devourer_threshold_exceeds_players", "devourerWinThreshold",
                                value, maximum))
                        : List.of();
            });

    /**
     * Zero is not automatic here and the resolver returns the value unchanged, so 0 stays 0; only
     * negatives are rejected.
     */
    public static final RoleRuleSetting<Integer> PLAGUE_INFECTION_INTERVAL = integer(
            "plagueInfectionInterval", "plaguebearer", 0, false,
            "plague_interval_negative", (value, roster) -> value, none());

    public static final RoleRuleSetting<Boolean> PLAGUE_SPREAD_BOTH_DIRECTIONS = bool(
            "plagueSpreadBothDirections", "plaguebearer", false);

    /**
     * Zero resolves to villagers plus burdeners, so 4 villagers and 1 burdener give day 5.
     */
    public static final RoleRuleSetting<Integer> MARTYR_START_DAY = integer(
            "martyrStartDay", "martyr", 0, true,
            "martyr_day_negative", (value, roster) -> value > 0
                    ? value
                    : roster.publicCounts().villagers() + roster.publicCounts().burdeners(),
            (value, context) -> context.roster().possibleRoleIds().contains("martyr") && value < 1
                    ? List.of(issue("martyr_day_unresolvable", "martyrStartDay"))
                    : List.of());

    /**
     * Zero resolves to villagers plus one, so 4 villagers give 5.
     */
    public static final RoleRuleSetting<Integer> DEMAGOGUE_EXECUTION_THRESHOLD = integer(
            "demagogueExecutionThreshold", "demagogue", 0, true,
            "demagogue_threshold_negative", (value, roster) -> value > 0
                    ? value
                    : roster.publicCounts().villagers() + 1,
            (value, context) -> {
                if (!context.roster().possibleRoleIds().contains("demagogue")) {
                    return List.of();
                }

                if (value < 1) {
                    return List.of(issue("demagogue_threshold_unresolvable", "demagogueExecutionThreshold"));
                }

                // The cap is the full player count, so an automatic 5 with only 4 players yields
                // demagogue_threshold_exceeds_players.
                return value > context.playerCount()
                        ? List.of(issue("demagogue_threshold_exceeds_players", "demagogueExecutionThreshold",
                                value, context.playerCount()))
                        : List.of();
            });

    public static final RoleRuleSetting<Boolean> PROVOCATEUR_COPIES_NIGHT_INFORMATION = bool(
            "provocateurCopiesNightInformation", "provocateur", true);

    /**
     * A setting missing from this list is left out of all() and gets no entry in defaults().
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
            PROVOCATEUR_COPIES_NIGHT_INFORMATION);

    public static List<RoleRuleSetting<?>> all() {
        return ALL;
    }

    /**
     * Every setting id maps to its standard value as text, such as generalDayNumber to 0 and
     * hitmanShowProgress to true.
     */
    public static RoleRuleConfig defaults() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (RoleRuleSetting<?> setting : ALL) {
            values.put(setting.id(), format(setting));
        }
        return new RoleRuleConfig(values);
    }

    private static <T> String format(RoleRuleSetting<T> setting) {
        return setting.format(setting.standardValue());
    }

    /**
     * Integer::parseInt throws NumberFormatException, an IllegalArgumentException, which
     * RoleRuleSetting.parse turns into an invalid_input issue. A negative value yields
     * negativeIssue with the value as its argument, and only 0 counts as automatic when
     * zeroIsAutomatic is set.
     */
    private static RoleRuleSetting<Integer> integer(String id, String owner, int standard,
            boolean zeroIsAutomatic, String negativeIssue,
            BiFunction<Integer, RosterConfiguration, Integer> resolver,
            RoleRuleFeasibility<Integer> feasibility) {
        return new RoleRuleSetting<>(
                id, owner, GameSettingType.INTEGER, Integer.class, standard,
                Integer::parseInt,
                Object::toString,
                value -> value < 0 ? List.of(issue(negativeIssue, id, value)) : List.of(),
                value -> zeroIsAutomatic && value == 0,
                resolver,
                feasibility,
                RoleRuleDisclosure.PUBLIC_ROSTER_RULE);
    }

    private static RoleRuleSetting<Boolean> bool(String id, String owner, boolean standard) {
        return new RoleRuleSetting<>(
                id, owner, GameSettingType.BOOLEAN, Boolean.class, standard,
                raw -> {
                    if (raw.equalsIgnoreCase("true")) {
                        return true;
                    }
                    if (raw.equalsIgnoreCase("false")) {
                        return false;
                    }
                    throw new IllegalArgumentException("Expected true or false");
                },
                Object::toString,
                value -> List.of(),
                value -> false,
                (value, roster) -> value,
                (value, context) -> List.of(),
                RoleRuleDisclosure.PUBLIC_ROSTER_RULE);
    }

    private static RoleRuleFeasibility<Integer> none() {
        return (value, context) -> List.of();
    }

    /**
     * Arguments become strings through toString, so issue(code, setting, 6, 5) carries 6 and 5 as
     * text.
     */
    private static ConfigValidationIssue issue(String code, String setting, Object... args) {
        return new ConfigValidationIssue(code, setting,
                Arrays.stream(args).map(Object::toString).toArray(String[]::new));
    }
}
