/*
 * Bundles one rule value's parsing, formatting and policy functions, all supplied by the caller,
 * and chains them. A raw string from RoleRuleConfig goes through configuredValue, which falls back
 * to the standard value when the id is absent and otherwise parses, and then through the resolver
 * against the roster. validateConfigured judges the value as configured, and validateResolved
 * judges the resolved value against the roster and player count; resolve runs neither. Only
 * disclosure is checked for null when constructed.
 */
package net.dornerex.veiled.config.role;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.dornerex.veiled.config.ConfigValidationException;
import net.dornerex.veiled.config.ConfigValidationIssue;
import net.dornerex.veiled.config.GameSettingType;
import net.dornerex.veiled.game.role.RosterConfiguration;

public final class RoleRuleSetting<T> {
    private final String id;
    private final String ownerRoleId;
    private final GameSettingType type;
    private final Class<T> valueType;
    private final T standardValue;
    private final Function<String, T> parser;
    private final Function<T, String> formatter;
    private final Function<T, List<ConfigValidationIssue>> configuredValidation;
    private final Predicate<T> automaticValue;
    private final BiFunction<T, RosterConfiguration, T> resolver;
    private final RoleRuleFeasibility<T> feasibility;
    private final RoleRuleDisclosure disclosure;

    public RoleRuleSetting(
            String id,
            String ownerRoleId,
            GameSettingType type,
            Class<T> valueType,
            T standardValue,
            Function<String, T> parser,
            Function<T, String> formatter,
            Function<T, List<ConfigValidationIssue>> configuredValidation,
            Predicate<T> automaticValue,
            BiFunction<T, RosterConfiguration, T> resolver,
            RoleRuleFeasibility<T> feasibility,
            RoleRuleDisclosure disclosure) {
        this.id = id;
        this.ownerRoleId = ownerRoleId;
        this.type = type;
        this.valueType = valueType;
        this.standardValue = standardValue;
        this.parser = parser;
        this.formatter = formatter;
        this.configuredValidation = configuredValidation;
        this.automaticValue = automaticValue;
        this.resolver = resolver;
        this.feasibility = feasibility;
        this.disclosure = Objects.requireNonNull(disclosure);
    }

    public String id() {
        return id;
    }

    public String ownerRoleId() {
        return ownerRoleId;
    }

    public GameSettingType type() {
        return type;
    }

    public Class<T> valueType() {
        return valueType;
    }

    public T standardValue() {
        return standardValue;
    }

    /**
     * Any IllegalArgumentException from the parser, including NumberFormatException, becomes a
     * ConfigValidationException holding one invalid_input issue whose arguments are the id and the
     * raw text; other exceptions pass through.
     */
    public T parse(String raw) {
        try {
            return parser.apply(raw);
        } catch (IllegalArgumentException invalid) {
            throw new ConfigValidationException(List.of(new ConfigValidationIssue(
                    "invalid_input", id, id, raw)));
        }
    }

    public String format(T value) {
        return formatter.apply(value);
    }

    /**
     * An absent id returns the standard value without parsing; a present one is parsed and may
     * throw ConfigValidationException.
     */
    public T configuredValue(RoleRuleConfig config) {
        String raw = config.raw(id);
        return raw == null ? standardValue : parse(raw);
    }

    public T resolve(RoleRuleConfig config, RosterConfiguration roster) {
        return resolveConfigured(configuredValue(config), roster);
    }

    public List<ConfigValidationIssue> validateConfigured(T value) {
        return configuredValidation.apply(value);
    }

    /**
     * For the core integer settings this is true only for 0 when zero is marked automatic;
     * booleans are never automatic.
     */
    public boolean isAutomaticValue(T value) {
        return automaticValue.test(value);
    }

    public RoleRuleDisclosure disclosure() {
        return disclosure;
    }

    /**
     * Takes an already configured value, so a parsed value can be resolved without reading the
     * config again.
     */
    public T resolveConfigured(T value, RosterConfiguration roster) {
        return resolver.apply(value, roster);
    }

    public List<ConfigValidationIssue> validateResolved(T value, RoleRuleValidationContext context) {
        return feasibility.validate(value, context);
    }
}
