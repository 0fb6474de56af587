/*
 * Checks the built-in content for coherence and throws IllegalArgumentException naming the
 * offending id at the first problem. validate runs in this order: core parameters; each role's
 * ability references, registration modifiers and scores; every preset at each player count it
 * defines, through the roster validator; every ability through validateAbility; and finally role
 * hooks, win rules and win suppressions. validateAbility enforces the rules that tie an ability's
 * action window, consumption and resolution timing, targets, prompting and reset policy together.
 */
package net.dornerex.veiled.game;

import java.util.List;

import net.dornerex.veiled.config.RosterPreset;
import net.dornerex.veiled.game.ability.AbilityDefinition;
import net.dornerex.veiled.game.ability.AbilityRegistry;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.ActionWindowRules;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.ConsumptionTiming;
import net.dornerex.veiled.game.ability.ResolutionTiming;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.core.CoreRoleParameters;
import net.dornerex.veiled.game.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRegistry;
import net.dornerex.veiled.game.role.RoleScores;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterConfigurationValidator;
import net.dornerex.veiled.game.role.RosterPlanner;

public final class ContentValidator {
    private ContentValidator() {}

    public static void validate() {
        CoreRoleParameters.validate();
        for (RoleDefinition role : RoleRegistry.all()) {
            for (String id : role.abilityIds()) AbilityRegistry.get(id);
            var identity = new RegistrationIdentity(role.id(), role.team(), role.archetype());
            for (var binding : role.registrationModifiers()) {
                // Each modifier is asked which public identities it could show for this role,
                // given the full role list; a modifier that yields none fails the check.
                var possibilities = binding.modifier().publicPossibilities(List.copyOf(RoleRegistry.all()), identity);
                if (possibilities.isEmpty())
                    throw new IllegalArgumentException(
                            "Registration modifier has no public possibilities: " + role.id());
            }
            var scores = role.scores();
            // Scores pass if they equal UNSCORED, or if complexity is at least 0, stability at
            // least 1 and mimicry at least -1. Because && binds tighter than ||, the three bounds
            // are checked as one group. For example, stability 0 fails unless the scores are
            // UNSCORED.
            if (scores == null || !(scores.equals(RoleScores.UNSCORED) || scores.complexity() >= 0
                    && scores.stability() >= 1 && scores.mimicry() >= -1))
                throw new IllegalArgumentException("Role has invalid scores: " + role.id());
        }
        // The catalog is built after the per-role checks, and building it also rejects duplicate
        // ids.
        ContentCatalog content = ContentCatalog.fromRegistries();
        RosterPlanner planner = new RosterPlanner(content);
        RosterConfigurationValidator rosterConfigurationValidator = new RosterConfigurationValidator(content, planner);
        for (RosterPreset preset : content.presets().values()) {
            // Only the player counts the preset defines counts for are checked.
            for (int players : preset.countsByPlayerCount().keySet()) {
                RosterConfiguration configuration = content.resolvePreset(preset, players);
                RosterConfigurationValidator.Result validation =
                        rosterConfigurationValidator.validate(configuration, players);
                if (!validation.valid())
                    throw new IllegalArgumentException("Invalid built-in preset '" + preset.id()
                            + "' for " + players + " players: " + validation.issues());
            }
        }
        for (AbilityDefinition ability : AbilityRegistry.all()) validateAbility(ability);
        RoleRegistry.all().forEach(role -> {
            if (role.setupHook() == null || role.lethalImmunities() == null)
                throw new IllegalArgumentException("Incomplete role definition: " + role.id());
            role.winRules().forEach(rule -> {
                // Every win rule needs a non-blank id and description key, plus a non-null
                // priority, recipient and predicate.
                if (rule.id() == null || rule.id().isBlank()
                        || rule.descriptionTranslationKey() == null
                        || rule.descriptionTranslationKey().isBlank()
                        || rule.priority() == null
                        || rule.recipient() == null
                        || rule.predicate() == null)
                    throw new IllegalArgumentException("Invalid win rule on role: " + role.id());
            });
            role.winSuppressions().forEach(rule -> {
                // A suppression needs a non-blank id, a predicate, and no null or blank id in its
                // suppressed list.
                if (rule.id() == null || rule.id().isBlank() || rule.predicate() == null
                        || rule.suppressedRuleIds().stream().anyMatch(id -> id == null || id.isBlank()))
                    throw new IllegalArgumentException("Invalid win suppression on role: " + role.id());
            });
        });
    }

    static void validateAbility(AbilityDefinition ability) {
        // -1 is accepted for maximumUses; anything lower is rejected.
        if (ability.maximumUses() < -1)
            throw invalid(ability, "maximumUses must be >= -1");
        // An ability with no action window cannot consume on selection or on lock.
        if (ability.actionWindow() == ActionWindow.NONE
                && (ability.consumptionTiming() == ConsumptionTiming.ON_SELECTION
                || ability.consumptionTiming() == ConsumptionTiming.ON_LOCK))
            throw invalid(ability, "automatic/triggered abilities cannot consume on selection or lock");
        // Lock consumption requires both a NIGHT window and NIGHT_END resolution; either mismatch
        // fails.
        if (ability.consumptionTiming() == ConsumptionTiming.ON_LOCK) {
            if (ability.actionWindow() != ActionWindow.NIGHT)
                throw invalid(ability, "ON_LOCK requires a NIGHT action window");
            if (ability.resolutionTiming() != ResolutionTiming.NIGHT_END)
                throw invalid(ability, "ON_LOCK requires NIGHT_END resolution");
        }
        if (ActionWindowRules.isDaytime(ability.actionWindow())
                && ability.resolutionTiming() == ResolutionTiming.NIGHT_END)
            throw invalid(ability, "daytime ability cannot resolve at NIGHT_END");
        var target = ability.targetSpec();
        // The minimum target count cannot be negative and the maximum cannot be below it; for
        // example, 0 and 0 passes, while 2 and 1 fails.
        if (target.minimumPlayers() < 0 || target.maximumPlayers() < target.minimumPlayers())
            throw invalid(ability, "invalid target player count");
        // This check runs before the next two, which call methods on promptTimeoutPolicy, so they
        // never see a null policy.
        if (ability.triggerInteraction() == TriggerInteraction.PROMPTED
                && ability.promptTimeoutPolicy() == null)
            throw invalid(ability, ability.choiceRequirement() == ChoiceRequirement.REQUIRED
                    ? "required prompted ability must define timeout behavior"
                    : "prompted ability has no timeout policy");
        if (ability.triggerInteraction() == TriggerInteraction.PROMPTED
                && ability.choiceRequirement() == ChoiceRequirement.REQUIRED
                && !ability.promptTimeoutPolicy().guaranteesDisconnectedRecovery())
            throw invalid(ability, "required prompted ability must define disconnect recovery");
        // A required prompt without a targetSpecResolver must have a policy that supports
        // disconnect recovery for its fixed target kind; when a resolver is present, this check is
        // skipped.
        if (ability.triggerInteraction() == TriggerInteraction.PROMPTED
                && ability.choiceRequirement() == ChoiceRequirement.REQUIRED
                && ability.targetSpecResolver() == null
                && !ability.promptTimeoutPolicy()
                .supportsDisconnectedRecovery(ability.targetSpec().kind()))
            throw invalid(ability, "disconnect recovery policy does not support target kind "
                    + ability.targetSpec().kind());
        if (ability.trigger() == AbilityTrigger.EACH_NIGHT
                && ability.actionWindow() != ActionWindow.NONE)
            throw invalid(ability, "automatic nightly ability must not have an action window");
        if (ability.eventRule() == null || ability.targetRule() == null || ability.effect() == null)
            throw invalid(ability, "incomplete ability definition");
        // START_OF_GAME abilities must use the NEVER reset policy.
        if (ability.trigger() == AbilityTrigger.START_OF_GAME
                && ability.resetPolicy() != UseResetPolicy.NEVER)
            throw invalid(ability, "starting information cannot reset");
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw invalid(...) and the
     * compiler sees that the branch ends.
     */
    private static IllegalArgumentException invalid(AbilityDefinition ability, String message) {
        return new IllegalArgumentException("Invalid ability " + ability.id() + ": " + message);
    }
}
