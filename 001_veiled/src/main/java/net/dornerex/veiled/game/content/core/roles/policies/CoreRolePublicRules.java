/*
 * Turns configured role rule values into the public rule descriptions shown for core roles, and
 * maps each public rule id back to the configuration setting ids it displays. resolve() reads
 * every value from RoleRuleValues and emits the rules in a fixed order, each tagged with a role id
 * as owner. projectedSettingIds() takes such a list and returns the settings it exposes, using the
 * same SETTING_IDS table. A rule id added to resolve() needs a matching table entry, or its
 * settings will not be reported as projected.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.description.PublicRoleRule;
import net.dornerex.veiled.game.content.description.PublicRuleArgument;
import net.dornerex.veiled.game.session.state.RoleRuleValues;

public final class CoreRolePublicRules {
    private CoreRolePublicRules() {
    }

    /**
     * Every rule id resolve() can emit has an entry here. Both plague interval ids point to the
     * same setting, so that setting is projected whichever variant is chosen. Map.ofEntries throws
     * on a duplicate key when the class loads.
     */
    private static final Map<String, List<String>> SETTING_IDS = Map.ofEntries(
            Map.entry("general_deadline", List.of(CoreRoleRuleSettings.GENERAL_DAY_NUMBER.id())),
            Map.entry("hitman_contract", List.of(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH.id(), CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST.id())),
            Map.entry("hitman_progress", List.of(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS.id())),
            Map.entry("hunter_threshold", List.of(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD.id())),
            Map.entry("devourer_threshold", List.of(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD.id())),
            Map.entry("plague_interval_once", List.of(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL.id())),
            Map.entry("plague_interval_repeat", List.of(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL.id())),
            Map.entry("plague_spread", List.of(CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS.id())),
            Map.entry("martyr_day", List.of(CoreRoleRuleSettings.MARTYR_START_DAY.id())),
            Map.entry("demagogue_threshold", List.of(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD.id())),
            Map.entry("provocateur_copy", List.of(CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION.id())),
            Map.entry("potential_information", List.of(
                    CoreRoleRuleSettings.POTENTIAL_ACTUAL_ACTION_DENOMINATOR.id(),
                    CoreRoleRuleSettings.POTENTIAL_ACCURACY_DENOMINATOR.id())),
            Map.entry("potential_mutations", List.of(CoreRoleRuleSettings.POTENTIAL_MUTATION_DENOMINATOR.id()))
    );

    /**
     * Unknown ids give an empty list rather than null, so callers can stream the result directly.
     */
    public static List<String> settingIds(String ruleId) {
        return SETTING_IDS.getOrDefault(ruleId, List.of());
    }

    /**
     * Union of setting ids over all given rules. A setting shared by several rules, such as the
     * infection interval, appears once, and the returned set cannot be modified.
     */
    public static Set<String> projectedSettingIds(List<PublicRoleRule> rules) {
        return rules.stream()
                .flatMap(rule -> settingIds(rule.ruleId()).stream())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Each call builds 12 rules: two potential man rules, then general, two hitman, hunter,
     * devourer, two plaguebearer, martyr, demagogue and provocateur.
     */
    public static List<PublicRoleRule> resolve(RoleRuleValues values) {
        ArrayList<PublicRoleRule> result = new ArrayList<>();
        result.add(rule("potential_man_villager", "potential_information",
                new PublicRuleArgument.NumberValue("action", values.get(CoreRoleRuleSettings.POTENTIAL_ACTUAL_ACTION_DENOMINATOR)),
                new PublicRuleArgument.NumberValue("accuracy", values.get(CoreRoleRuleSettings.POTENTIAL_ACCURACY_DENOMINATOR))));
        result.add(rule("potential_man_burdener", "potential_mutations",
                new PublicRuleArgument.NumberValue("chance", values.get(CoreRoleRuleSettings.POTENTIAL_MUTATION_DENOMINATOR))));
        result.add(rule("general", "general_deadline",
                new PublicRuleArgument.NumberValue("day", values.get(CoreRoleRuleSettings.GENERAL_DAY_NUMBER))));
        result.add(rule("hitman", "hitman_contract",
                new PublicRuleArgument.NumberValue("count", values.get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH)),
                new PublicRuleArgument.TranslationValue("visibility", "letter.veiled.roster.visibility."
                        + (values.get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST) ? "public" : "private"))));
        result.add(rule("hitman", "hitman_progress",
                new PublicRuleArgument.TranslationValue("mode", "letter.veiled.roster.setting."
                        + (values.get(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS) ? "enabled" : "disabled"))));
        result.add(rule("hunter", "hunter_threshold",
                new PublicRuleArgument.NumberValue("count", values.get(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD))));
        result.add(rule("devourer", "devourer_threshold",
                new PublicRuleArgument.NumberValue("count", values.get(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD))));
        int plagueInterval = values.get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL);
        // An interval of 0 selects the once variant with no arguments; any other value, for
        // example 3, selects the repeat variant with count 3.
        if (plagueInterval == 0) result.add(rule("plaguebearer", "plague_interval_once"));
        else result.add(rule("plaguebearer", "plague_interval_repeat",
                new PublicRuleArgument.NumberValue("count", plagueInterval)));
        result.add(rule("plaguebearer", "plague_spread",
                new PublicRuleArgument.TranslationValue("mode", "letter.veiled.roster.plague_spread."
                        + (values.get(CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS) ? "both" : "one"))));
        result.add(rule("martyr", "martyr_day",
                new PublicRuleArgument.NumberValue("day", values.get(CoreRoleRuleSettings.MARTYR_START_DAY))));
        result.add(rule("demagogue", "demagogue_threshold",
                new PublicRuleArgument.NumberValue("count", values.get(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD))));
        result.add(rule("provocateur", "provocateur_copy",
                new PublicRuleArgument.TranslationValue("mode", "letter.veiled.roster.setting."
                        + (values.get(CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION) ? "enabled" : "disabled"))));
        // The returned list is an unmodifiable copy, so callers cannot alter the rules.
        return List.copyOf(result);
    }

    /**
     * Owner is the role id and id is the rule key looked up in SETTING_IDS; the arguments are
     * wrapped in an immutable list.
     */
    private static PublicRoleRule rule(String owner, String id, PublicRuleArgument... arguments) {
        return new PublicRoleRule(owner, id, List.of(arguments));
    }
}
