/*
 * Startup check over the static registries that throws IllegalArgumentException at the first
 * problem found. It first checks each role on its own: ability references, registration modifiers
 * and scores. It then builds a ContentCatalog from the registries and checks catalog-wide rules,
 * namely lethal declarations and every built-in preset at each player count it lists. Finally it
 * revalidates all abilities and checks that role hooks, win rules and win suppressions have their
 * required fields.
 */
package net.dornerex.veiled.game.content;

import java.util.List;

import net.dornerex.veiled.config.presets.RosterPreset;
import net.dornerex.veiled.game.content.core.roles.policies.CoreRoleParameters;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.content.role.synergy.RoleCapability;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinitionValidator;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityRegistry;

public final class ContentValidator {
    private ContentValidator() {}

    public static void validate() {
        CoreRoleParameters.validate();
        for (RoleDefinition role : RoleRegistry.all()) {
            // The result is discarded; the call only resolves each ability id the role names.
            for (String abilityId : role.abilityIds()) AbilityRegistry.get(abilityId);
            RegistrationIdentity identity = new RegistrationIdentity(role.id(), role.team(), role.archetype());
            for (RoleModifierBinding<RegistrationModifier> binding : role.registrationModifiers()) {
                // Each registration modifier must leave at least one publicly possible role for
                // this role's identity, judged against all registered roles.
                if (binding.modifier().publicPossibilities(List.copyOf(RoleRegistry.all()), identity).isEmpty()) {
                    throw new IllegalArgumentException("Registration modifier has no public possibilities: " + role.id());
                }
            }
            // UNSCORED is exempt from the range checks. Any other scores need complexity of at
            // least 0, stability of at least 1 and mimicry of at least -1, and null scores always
            // fail.
            if (role.scores() == null || (!role.scores().equals(RoleScores.UNSCORED) && (
                    role.scores().complexity() < 0 || role.scores().stability() < 1
                            || role.scores().mimicry() < -1
            ))) throw new IllegalArgumentException("Role has invalid scores: " + role.id());
        }
        // Building the catalog also applies its duplicate-id, lethal-declaration and ability
        // checks.
        ContentCatalog content = ContentCatalog.fromRegistries();
        RoleCapabilities.validate(content);
        for (String id : content.abilities().keySet()) {
            // Any ability that can cause an attack death must have a public lethal declaration.
            // The catalog constructor only checks the reverse direction, that declarations name
            // known abilities.
            if (RoleCapabilities.abilityHas(id, RoleCapability.CAUSES_ABILITY_ATTACK_DEATH)
                    && !content.publicLethalDeclarations().containsKey(id)) {
                throw new IllegalArgumentException("Missing public lethal declaration for " + id);
            }
        }
        RosterPlanner planner = new RosterPlanner(content);
        RosterConfigurationValidator validator = new RosterConfigurationValidator(content, planner);
        // Every preset is resolved and validated for each player count it defines. A preset valid
        // at 6 players but not at 10 still fails startup, and the message lists the issues.
        for (RosterPreset preset : content.presets().values()) for (int playerCount : preset.countsByPlayerCount().keySet()) {
            RosterConfiguration configuration = content.resolvePreset(preset, playerCount);
            RosterConfigurationValidator.Result result = validator.validate(configuration, playerCount);
            if (!result.valid()) throw new IllegalArgumentException("Invalid built-in preset '" + preset.id()
                    + "' for " + playerCount + " players: " + result.issues());
        }
        AbilityRegistry.all().forEach(AbilityDefinitionValidator::validate);
        RoleRegistry.all().forEach(role -> {
            // A role fails if its setup hook or its lethal immunities are null.
            if (role.setupHook() == null || role.lethalImmunities() == null) throw new IllegalArgumentException("Incomplete role definition: " + role.id());
            role.winRules().forEach(rule -> {
                // Win rules need a non-blank id and description key, plus a non-null priority,
                // recipient and predicate.
                if (rule.id() == null || rule.id().isBlank() || rule.descriptionTranslationKey() == null
                        || rule.descriptionTranslationKey().isBlank() || rule.priority() == null
                        || rule.recipient() == null || rule.predicate() == null) {
                    throw new IllegalArgumentException("Invalid win rule on role: " + role.id());
                }
            });
            role.winSuppressions().forEach(rule -> {
                // Suppressions need a non-blank id, a predicate, and no null or blank suppressed
                // rule id; an empty suppressed list passes.
                if (rule.id() == null || rule.id().isBlank() || rule.predicate() == null
                        || rule.suppressedRuleIds().stream().anyMatch(id -> id == null || id.isBlank())) {
                    throw new IllegalArgumentException("Invalid win suppression on role: " + role.id());
                }
            });
        });
    }
}
