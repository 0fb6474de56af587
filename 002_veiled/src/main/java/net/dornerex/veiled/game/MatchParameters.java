/*
 * Snapshots match rules once, from config and roster, into an immutable record holding a general
 * deadline day and the resolved role rule values. snapshot resolves every core role setting, takes
 * the deadline from GeneralRules, then checks that each threshold a possible role depends on is at
 * least one. The compact constructor rejects a non-positive deadline when the record is built
 * directly.
 */
package net.dornerex.veiled.game;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.config.role.RoleRuleSetting;
import net.dornerex.veiled.game.core.GeneralRules;
import net.dornerex.veiled.game.role.RosterConfiguration;

public record MatchParameters(int generalDeadlineDay, RoleRuleValues roleRules) {
    public MatchParameters {
        if (generalDeadlineDay <= 0) throw new IllegalArgumentException("General deadline day must be positive");
    }

    public static MatchParameters snapshot(GameConfig config, RosterConfiguration roster) {
        var values = resolveRoleRules(config, roster);
        int deadline = GeneralRules.deadline(config, roster);
        // Each check runs only when that role id is possible in the roster, so a hitman length of
        // zero passes when no hitman can appear; a failed check aborts the snapshot with
        // IllegalArgumentException.
        if (roster.possibleRoleIds().contains("hitman") && values.get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH) < 1)
            throw new IllegalArgumentException("Hitman contract length must resolve to at least one");
        if (roster.possibleRoleIds().contains("hunter") && values.get(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD) < 1)
            throw new IllegalArgumentException("Hunter Trophy threshold must be positive");
        if (roster.possibleRoleIds().contains("devourer") && values.get(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD) < 1)
            throw new IllegalArgumentException("Devourer threshold must be positive");
        if (roster.possibleRoleIds().contains("martyr") && values.get(CoreRoleRuleSettings.MARTYR_START_DAY) < 1)
            throw new IllegalArgumentException("Martyr start day must be positive");
        if (roster.possibleRoleIds().contains("demagogue") && values.get(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD) < 1)
            throw new IllegalArgumentException("Demagogue threshold must be positive");
        // Clamping turns a computed deadline of 0 or -3 into day 1, so the constructor check never
        // fires from here.
        return new MatchParameters(Math.max(1, deadline), values);
    }

    public static RoleRuleValues resolveRoleRules(GameConfig config, RosterConfiguration roster) {
        // Insertion order follows CoreRoleRuleSettings.all(); a repeated setting id would
        // overwrite the earlier value.
        var values = new LinkedHashMap<String, Object>();
        for (RoleRuleSetting<?> setting : CoreRoleRuleSettings.all()) resolveInto(setting, config, roster, values);
        return new RoleRuleValues(values);
    }

    private static <T> void resolveInto(RoleRuleSetting<T> setting, GameConfig config, RosterConfiguration roster, Map<String, Object> values) {
        // The raw configured value is cast to the setting's type, which throws ClassCastException
        // on a mismatch. It is then formatted and wrapped as a one-entry RoleRuleConfig keyed by
        // the setting id, which resolve reads together with the roster.
        Object rawValue = GameSettingCatalog.require(setting.id()).configuredValue(config);
        RoleRuleConfig roleConfig = new RoleRuleConfig(Map.of(setting.id(), setting.format(setting.valueType().cast(rawValue))));
        values.put(setting.id(), setting.resolve(roleConfig, roster));
    }
}
