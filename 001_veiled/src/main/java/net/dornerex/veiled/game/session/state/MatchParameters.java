/*
 * Fixes the rule values for one match from the game config and roster. snapshot resolves every
 * core role rule and computes the general deadline. It then rejects role thresholds below one for
 * roles the roster can contain, and clamps the deadline to at least one day. Each rule value is
 * read from the game setting with the same id, formatted back to text and resolved against the
 * roster.
 */
package net.dornerex.veiled.game.session.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.config.role.RoleRuleSetting;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.game.content.core.roles.policies.GeneralRules;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.items.economy.EconomyConfig;

public record MatchParameters(int generalDeadlineDay, RoleRuleValues roleRules, EconomyConfig economy) {
    /**
     * Uses the default economy settings.
     */
    public MatchParameters(int generalDeadlineDay, RoleRuleValues roleRules) {
        this(generalDeadlineDay, roleRules, EconomyConfig.defaults());
    }

    public MatchParameters {
        // snapshot clamps its deadline to at least 1, so only direct constructor calls can fail
        // this check.
        if (generalDeadlineDay <= 0) throw new IllegalArgumentException("General deadline day must be positive");
    }

    public static MatchParameters snapshot(GameConfig config, RosterConfiguration roster) {
        RoleRuleValues roleRuleValues = resolveRoleRules(config, roster);
        int deadline = GeneralRules.deadline(config, roster);
        // Each check applies only to roles the roster can contain; for example, a hunter threshold
        // of 0 passes when "hunter" is not possible.
        if (roster.possibleRoleIds().contains("hitman")
                && roleRuleValues.get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH).intValue() < 1) {
            throw new IllegalArgumentException("Hitman contract length must resolve to at least one");
        }
        if (roster.possibleRoleIds().contains("hunter")
                && roleRuleValues.get(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD).intValue() < 1) {
            throw new IllegalArgumentException("Hunter Trophy threshold must be positive");
        }
        if (roster.possibleRoleIds().contains("devourer")
                && roleRuleValues.get(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD).intValue() < 1) {
            throw new IllegalArgumentException("Devourer threshold must be positive");
        }
        if (roster.possibleRoleIds().contains("martyr")
                && roleRuleValues.get(CoreRoleRuleSettings.MARTYR_START_DAY).intValue() < 1) {
            throw new IllegalArgumentException("Martyr start day must be positive");
        }
        if (roster.possibleRoleIds().contains("demagogue")
                && roleRuleValues.get(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD).intValue() < 1) {
            throw new IllegalArgumentException("Demagogue threshold must be positive");
        }
        return new MatchParameters(Math.max(1, deadline), roleRuleValues, config.economy());
    }

    public static RoleRuleValues resolveRoleRules(GameConfig config, RosterConfiguration roster) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (RoleRuleSetting<?> setting : CoreRoleRuleSettings.all()) {
            resolveInto(setting, config, roster, values);
        }
        return new RoleRuleValues(values);
    }

    private static <T> void resolveInto(RoleRuleSetting<T> setting,
                                        GameConfig config,
                                        RosterConfiguration roster,
                                        Map<String, Object> values) {
        // The value comes from the game setting with this rule's id and is cast to the rule's
        // type, so a mismatched type throws ClassCastException.
        Object runtimeValue = GameSettingCatalog.require(setting.id()).configuredValue(config);
        // Wraps the formatted value in a one-entry rule config, so the setting's own resolve,
        // which takes a config and the roster, produces the stored value.
        RoleRuleConfig container = new RoleRuleConfig(Map.of(
                setting.id(),
                setting.format(setting.valueType().cast(runtimeValue))));
        values.put(setting.id(), setting.resolve(container, roster));
    }
}
