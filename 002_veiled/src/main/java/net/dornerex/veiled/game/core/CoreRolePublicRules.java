/*
 * Turns role-owned rule settings into public rule views and reports which settings those views
 * reveal. resolve reads each value from RoleRuleValues and builds views carrying the owning role,
 * rule id and number or translation-key arguments. SETTING_IDS maps each rule id back to the
 * settings it exposes. projectedSettingIds can therefore take resolve's output and return the
 * union of setting ids made public.
 */
package net.dornerex.veiled.game.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.RoleRuleValues;
import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.PublicRuleArgumentView;

/** Maps role-owned settings to public rule explanations. */
public final class CoreRolePublicRules {
    private CoreRolePublicRules() {
    }

    /**
     * Both plague interval rules map to the same setting, because resolve emits only one of them
     * depending on the value. Map.ofEntries rejects duplicate keys when the class initializes.
     */
    private static final Map<String, List<String>> SETTING_IDS = Map.ofEntries(
            Map.entry("general_deadline", List.of(CoreRoleRuleSettings.GENERAL_DAY_NUMBER.id())),
            Map.entry("hitman_contract", List.of(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH.id(),
                    CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST.id())),
            Map.entry("hitman_progress", List.of(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS.id())),
            Map.entry("hunter_threshold", List.of(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD.id())),
            Map.entry("devourer_threshold", List.of(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD.id())),
            Map.entry("plague_interval_once", List.of(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL.id())),
            Map.entry("plague_interval_repeat", List.of(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL.id())),
            Map.entry("plague_spread", List.of(CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS.id())),
            Map.entry("martyr_day", List.of(CoreRoleRuleSettings.MARTYR_START_DAY.id())),
            Map.entry("demagogue_threshold",
                    List.of(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD.id())),
            Map.entry("provocateur_copy",
                    List.of(CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION.id())));

    /**
     * Unknown rule ids reveal nothing and give an empty list rather than null.
     */
    public static List<String> settingIds(String ruleId) {
        return SETTING_IDS.getOrDefault(ruleId, List.of());
    }

    /** Setting identifiers revealed by the given public rules. */
    public static Set<String> projectedSettingIds(List<PublicRoleRuleView> rules) {
        // Setting ids shared by several rules appear once in the resulting set.
        return rules.stream().flatMap(rule -> settingIds(rule.ruleId()).stream())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /** Resolves the public role-owned rules. */
    public static List<PublicRoleRuleView> resolve(RoleRuleValues values) {
        // Rules are added in a fixed order, and callers receive that order.
        java.util.ArrayList<PublicRoleRuleView> result = new java.util.ArrayList<>();
        result.add(rule("general", "general_deadline", PublicRuleArgumentView.number("day",
                values.get(CoreRoleRuleSettings.GENERAL_DAY_NUMBER))));
        // Booleans become the last segment of a translation key rather than a raw true/false
        // argument; the same pattern repeats below.
        result.add(rule("hitman", "hitman_contract", PublicRuleArgumentView.number("count",
                values.get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH)),
                PublicRuleArgumentView.translation("visibility",
                        "letter.veiled.roster.visibility."
                                + (values.get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST) ? "public" : "private"))));
        result.add(rule("hitman", "hitman_progress", PublicRuleArgumentView.translation("mode",
                "letter.veiled.roster.setting."
                        + (values.get(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS) ? "enabled" : "disabled"))));
        result.add(rule("hunter", "hunter_threshold", PublicRuleArgumentView.number("count",
                values.get(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD))));
        result.add(rule("devourer", "devourer_threshold", PublicRuleArgumentView.number("count",
                values.get(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD))));
        int plagueInterval = values.get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL);
        // An interval of 0 becomes the once rule with no argument, and any other value is passed
        // as the count. Example: 0 gives plague_interval_once; 3 gives plague_interval_repeat with
        // count 3.
        if (plagueInterval == 0) {
            result.add(rule("plaguebearer", "plague_interval_once"));
        } else {
            result.add(rule("plaguebearer", "plague_interval_repeat",
                    PublicRuleArgumentView.number("count", plagueInterval)));
        }
        result.add(rule("plaguebearer", "plague_spread", PublicRuleArgumentView.translation("mode",
                "letter.veiled.roster.plague_spread."
                        + (values.get(CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS)
                                ? "both" : "one"))));
        result.add(rule("martyr", "martyr_day", PublicRuleArgumentView.number("day",
                values.get(CoreRoleRuleSettings.MARTYR_START_DAY))));
        result.add(rule("demagogue", "demagogue_threshold", PublicRuleArgumentView.number("count",
                values.get(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD))));
        result.add(rule("provocateur", "provocateur_copy",
                PublicRuleArgumentView.translation("mode",
                        "letter.veiled.roster.setting."
                                + (values.get(CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION)
                                        ? "enabled" : "disabled"))));
        // The returned list is unmodifiable, so callers cannot add or remove rules.
        return List.copyOf(result);
    }

    /**
     * Arguments keep call order; a call with no arguments yields an empty list.
     */
    private static PublicRoleRuleView rule(String owner, String id, PublicRuleArgumentView... arguments) {
        return new PublicRoleRuleView(owner, id, List.of(arguments));
    }
}
