/*
 * Holds one configurable role rule with everything needed to handle it: parsing and formatting its
 * text, a check on the configured value, an automatic-value test, a resolver that turns the
 * configured value into the one used for a given roster, and a feasibility check on that resolved
 * value. The usual path is configuredValue, which reads the raw text or falls back to the standard
 * value, then validateConfigured, then resolveConfigured or resolve, and last validateResolved
 * with a RoleRuleValidationContext.
 */
package net.dornerex.veiled.config.role;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.dornerex.veiled.config.settings.GameSettingType;
import net.dornerex.veiled.config.validation.ConfigValidationException;
import net.dornerex.veiled.config.validation.ConfigValidationIssue;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

public final class RoleRuleSetting<T> {
    private final String id;
    private final String ownerRoleId;
    private final GameSettingType type;
    private final Class<T> valueType;
    private final T standardValue;
    private final Function<String, T> parser;
    private final Function<T, String> formatter;
    /**
     * Checks the value as configured, before any roster is known.
     */
    private final Function<T, List<ConfigValidationIssue>> configuredValidation;
    /**
     * True for a value that means "derive from the roster", such as 0 for most integer settings.
     */
    private final Predicate<T> automaticValue;
    /**
     * Maps the configured value and the roster to the value actually used.
     */
    private final BiFunction<T, RosterConfiguration, T> resolver;
    private final RoleRuleFeasibility<T> feasibility;
    private final RoleRuleDisclosure disclosure;

    public RoleRuleSetting(String id,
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
        // Only the disclosure is null-checked; every other argument is stored as given.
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
     * ConfigValidationException holding one invalid_input issue, with the id and the raw text as
     * arguments.
     */
    public T parse(String raw) {
        try {
            return parser.apply(raw);
        } catch (IllegalArgumentException invalid) {
            throw new ConfigValidationException(List.of(new ConfigValidationIssue("invalid_input", id, id, raw)));
        }
    }

    public String format(T value) {
        return formatter.apply(value);
    }

    public T configuredValue(RoleRuleConfig config) {
        String raw = config.raw(id);
        // A missing entry falls back to the standard value without parsing; a present entry can
        // throw from parse.
        return raw == null ? standardValue : parse(raw);
    }

    public T resolve(RoleRuleConfig config, RosterConfiguration roster) {
        // Runs neither validation step, so callers must check the configured and resolved values
        // separately.
        return resolveConfigured(configuredValue(config), roster);
    }

    public List<ConfigValidationIssue> validateConfigured(T value) {
        return configuredValidation.apply(value);
    }

    public boolean isAutomaticValue(T value) {
        return automaticValue.test(value);
    }

    public RoleRuleDisclosure disclosure() {
        return disclosure;
    }

    public T resolveConfigured(T value, RosterConfiguration roster) {
        return resolver.apply(value, roster);
    }

    public List<ConfigValidationIssue> validateResolved(T value, RoleRuleValidationContext context) {
        return feasibility.validate(value, context);
    }
}
