/*
 * Answers whether a role has a mechanical capability, either derived from its modifiers and
 * ability definitions or declared per ability id in a static registry. declare fills that
 * registry, validate looks up its keys in the content catalogue, and has and abilityHas query it.
 * The registry is a static HashMap with no synchronisation that lasts as long as the class.
 * teamAllows and hasSuppressibleNightAction apply capability and ability data to a player's team
 * and to the current role rule values.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.RoleRuleValues;

/**
 * Derived and explicitly declared capabilities used by content-owned validation and construction rules.
 */
public final class RoleCapabilities {
    private RoleCapabilities() {
    }

    /**
     * Maps each ability id to its declared capabilities; every value is an immutable set that is
     * replaced on each declare.
     */
    private static final Map<String, Set<RoleCapability>> ABILITIES = new HashMap<>();

    /**
     * Declares an ability capability. The referenced ability must exist when {@link #validate} runs.
     */
    public static void declare(final String abilityId, final RoleCapability... capabilities) {
        // Merges with any earlier declaration for the same id, so repeated calls accumulate:
        // declaring APPLIES_POISONED and then APPLIES_DEVOURED leaves both in the stored set.
        final EnumSet<RoleCapability> combined = EnumSet.noneOf(RoleCapability.class);
        combined.addAll(ABILITIES.getOrDefault(abilityId, Set.of()));
        combined.addAll(List.of(capabilities));
        ABILITIES.put(abilityId, Set.copyOf(combined));
    }

    /**
     * @return whether an ability definition declares a capability
     */
    public static boolean abilityHas(final String id, final RoleCapability capability) {
        // An id that was never declared yields false rather than failing.
        return ABILITIES.getOrDefault(id, Set.of()).contains(capability);
    }

    public static boolean teamAllows(final GamePlayer actor, final AbilityInstance ability) {
        // Only abilities declared INSTIGATOR_NIGHT_KILL are restricted, and then only to actors
        // whose effective team is BAD; any other ability is allowed for every team.
        return !abilityHas(ability.definition().id(), RoleCapability.INSTIGATOR_NIGHT_KILL) || actor.effectiveTeam() == Team.BAD;
    }

    /**
     * Verifies that every ability capability refers to known content.
     */
    public static void validate(final ContentCatalog content) {
        // Each declared id is looked up only for the effect of content.ability; the returned
        // definitions are discarded.
        ABILITIES.keySet().forEach(content::ability);
    }

    /* Some capabilities are derived from a role's modifiers or abilities; all others must be explicitly declared. */
    public static boolean has(final RoleDefinition role, final ContentCatalog content, final RoleCapability capability) {
        // Most cases combine a structural check with declared(), but HAS_REDIRECTABLE_NIGHT_INTENT
        // and HAS_ACTIVE_NIGHT_SELECTION are derived only, so declaring either on an ability has
        // no effect here.
        return switch (capability) {
            case CAN_DIFFER_SHOWN_COUNTED_VOTE ->
                    !role.voteModifiers().isEmpty() || declared(role, capability);
            case MODIFIES_REGISTRATION ->
                    !role.registrationModifiers().isEmpty() || declared(role, capability);
            case SELECTS_NIGHT_TARGETS ->
                    role.abilityIds().stream().map(content::ability).anyMatch(ability ->
                            ability.trigger() == AbilityTrigger.ACTIVE_NIGHT
                                    && ability.targetSpec().maximumPlayers() > 0) || declared(role, capability);
            // Matches an active night ability whose target range admits one player: minimum 0 and
            // maximum 1 passes, while minimum 2 and maximum 3 fails.
            case HAS_REDIRECTABLE_NIGHT_INTENT ->
                    role.abilityIds().stream().map(content::ability).anyMatch(ability ->
                            ability.trigger() == AbilityTrigger.ACTIVE_NIGHT
                                    && ability.targetSpec().minimumPlayers() <= 1
                                    && ability.targetSpec().maximumPlayers() >= 1);
            // An active night ability with zero maximum targets still counts when its choice
            // requirement is anything other than OPTIONAL.
            case HAS_ACTIVE_NIGHT_SELECTION ->
                    role.abilityIds().stream().map(content::ability).anyMatch(ability ->
                            ability.trigger() == AbilityTrigger.ACTIVE_NIGHT
                                    && (ability.targetSpec().maximumPlayers() > 0
                                    || ability.choiceRequirement() != ChoiceRequirement.OPTIONAL));
            case SELECTS_OTHER_PLAYER_AT_NIGHT ->
                    role.abilityIds().stream().map(content::ability).anyMatch(ability ->
                            ability.trigger() == AbilityTrigger.ACTIVE_NIGHT
                                    && ability.targetSpec().maximumPlayers() > 0 && !ability.targetSpec().allowSelf())
                            || declared(role, capability);
            default -> declared(role, capability);
        };
    }

    private static boolean declared(
            final RoleDefinition role,
            final RoleCapability capability
    ) {
        // Checks each of the role's abilities against the registry, so a capability declared on
        // any one ability marks the whole role.
        return role.abilityIds().stream().anyMatch(id -> ABILITIES.getOrDefault(id, Set.of()).contains(capability));
    }

    /**
     * @return whether the role is an Instigator owning a suppressible active night action
     */
    public static boolean hasSuppressibleNightAction(
            final RoleDefinition role,
            final ContentCatalog content,
            final RoleRuleValues rules
    ) {
        if (role.archetype() != RoleArchetype.INSTIGATOR) {
            return false;
        }
        // The plaguebearer is excluded when the PLAGUE_INFECTION_INTERVAL rule is 0, even if it
        // owns an active night ability.
        if (role.id().equals("plaguebearer")
                && rules.get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL).intValue() == 0) {
            return false;
        }
        // Any active night ability counts, whatever its targets.
        return role.abilityIds().stream().map(content::ability)
                .anyMatch(ability -> ability.trigger() == AbilityTrigger.ACTIVE_NIGHT);
    }
}
