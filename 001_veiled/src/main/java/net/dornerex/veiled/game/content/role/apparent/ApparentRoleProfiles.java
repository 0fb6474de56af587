/*
 * Builds the abilities a player sees for an Instigator role they only appear to hold. definitions
 * starts from the role's own ability ids, adds harbinger_kill and hostage_kill when those roles
 * are possible or present, and rejects unsupported roles and actions. For some actions it replaces
 * the target rule, target spec or availability with checks that read the actor's state from
 * session.apparentRoles(). Each result goes through inert, and install swaps these definitions in
 * for a player's abilities, marked APPARENT. killBadgeTargets maps a chosen target back to the
 * player ids that get a kill mark.
 */
package net.dornerex.veiled.game.content.role.apparent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityRule;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRule;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecResolver;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class ApparentRoleProfiles {
    /**
     * Role ids that definitions and install accept; supports tests membership in this set.
     */
    private static final Set<String> SUPPORTED = Set.of(
            "imp", "shabaloth", "greater_imp", "general", "fang_gu", "tribunal",
            "marionettist", "tyrant", "headsman", "reaper", "mimic", "po", "scythe",
            "hunter", "hitman", "adder", "plaguebearer", "devourer", "hydra", "harbinger");

    /**
     * Every ability with an action window must have its id here, or definitions throws.
     * hydra_consensus is not in this set because it is built directly rather than in the mapping
     * step.
     */
    private static final Set<String> SUPPORTED_ACTIONS = Set.of(
            "imp_kill", "shabaloth_kill", "greater_imp_kill",
            "fang_gu_kill", "tribunal_kill", "marionettist_kill",
            "tyrant_kill", "headsman_kill", "reaper_kill",
            "mimic_kill", "po_kill", "scythe_anchor",
            "hunter_guess", "hitman_kill", "adder_poison",
            "plaguebearer_infect", "devourer_devour",
            "harbinger_mark", "harbinger_kill",
            "hostage_kill");

    private ApparentRoleProfiles() {}

    public static boolean supports(String role) {
        return SUPPORTED.contains(role);
    }

    /**
     * Throws IllegalArgumentException for a role outside SUPPORTED. The returned list puts
     * hydra_consensus first for the hydra, followed by the windowed abilities in the order of
     * their ids.
     */
    public static List<AbilityDefinition> definitions(GameSession session, String role) {
        if (!supports(role)) {
            throw new IllegalArgumentException("Unsupported apparent Instigator: " + role);
        }
        // A LinkedHashSet keeps the role's ability order and drops duplicates, so adding
        // harbinger_kill or hostage_kill when it is already listed changes nothing.
        var abilityIds = new LinkedHashSet<>(session.content().role(role).abilityIds());
        // harbinger_kill is added whenever a harbinger is among the possible roles;
        // harbingerAttack then decides whether it is available.
        if (session.possibleRoleIds().contains("harbinger")) {
            abilityIds.add("harbinger_kill");
        }
        // Added only when some player's actual role is hostage; players with no role yet are
        // skipped.
        if (session.players().stream().anyMatch(player ->
                player.role() != null && player.role().definition().id().equals("hostage"))) {
            abilityIds.add("hostage_kill");
        }

        var definitions = new ArrayList<AbilityDefinition>();
        // The hydra gets an extra consensus action copied from hydra_resolve. It accepts any
        // target, takes its target spec from CollectiveNightActionService and is not available on
        // the first night.
        if (role.equals("hydra")) {
            definitions.add(inert(
                    session.content().ability("hydra_resolve"),
                    "hydra_consensus",
                    (context, target) -> true,
                    context -> CollectiveNightActionService.HYDRA_TARGETS,
                    AbilityAvailability.NOT_FIRST_NIGHT));
        }
        definitions.addAll(abilityIds.stream().map(session.content()::ability)
                .filter(ability -> ability.actionWindow() != ActionWindow.NONE)
                .map(ability -> {
                    if (!SUPPORTED_ACTIONS.contains(ability.id())) {
                        throw new IllegalArgumentException("Unsupported apparent action: " + ability.id());
                    }
                    // These defaults come from the source ability; the switch replaces only the
                    // parts that depend on the actor's apparent state.
                    TargetRule rule = ability.targetRule();
                    TargetSpecResolver targets = ability::effectiveTargetSpec;
                    AbilityAvailabilityRule availability = ability.availabilityRule();
                    switch (ability.id()) {
                        case "po_kill" -> {
                            rule = (context, target) -> true;
                            // If the stored charge round equals the previous round, po must pick
                            // exactly three players; otherwise it picks zero or one. For example,
                            // a charge round of 4 in round 5 gives three targets, while the
                            // default of -2 never matches once the round is 0 or more.
                            targets = context -> session.apparentRoles().state(context.actor().id()).poChargeRound
                                    == session.round() - 1
                                    ? TargetSpec.exactlyPlayers(3, true, true)
                                    : TargetSpec.playerList(0, 1, true, true);
                        }
                        // Anchoring is offered only while the actor's apparent state has no scythe
                        // route.
                        case "scythe_anchor" -> availability = context ->
                                session.apparentRoles().state(context.actor().id()).route == null;
                        case "hunter_guess" -> {
                            rule = TargetRules.playerRoleGuess(false);
                            // One player-and-role guess that cannot target the actor. Players the
                            // actor sees as Accomplices are excluded, each with the hunter_ally
                            // reason key.
                            targets = context -> excluded(
                                    new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false),
                                    session.players().stream()
                                            .filter(player -> session.apparentRoles()
                                                    .state(context.actor().id()).perceivedTeam.get(player.id())
                                                    == RoleArchetype.ACCOMPLICE)
                                            .map(GamePlayer::id).collect(Collectors.toSet()),
                                    "tooltip.veiled.target.hunter_ally");
                        }
                        case "devourer_devour" -> {
                            rule = TargetRules.LIVING_PLAYER;
                            // Players already in the actor's devoured set are excluded, each with
                            // a reason key.
                            targets = context -> excluded(TargetSpec.player(true, false),
                                    session.apparentRoles().state(context.actor().id()).devoured,
                                    "tooltip.veiled.target.already_devoured");
                        }
                        case "plaguebearer_infect" -> {
                            rule = TargetRules.LIVING_PLAYER;
                            targets = context -> excluded(TargetSpec.player(true, false),
                                    session.apparentRoles().state(context.actor().id()).infected,
                                    "tooltip.veiled.target.already_plague_infected");
                            // Available on the start round and then every interval rounds after
                            // it; an interval of 0 allows only the start round. For example, start
                            // 2 and interval 3 allow rounds 2, 5 and 8, and before round 2 the
                            // difference is negative, so it is unavailable.
                            availability = context -> {
                                int difference = session.round()
                                        - session.apparentRoles().state(context.actor().id()).plagueStartRound;
                                int interval = session.matchParameters().roleRules()
                                        .get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL);
                                return difference >= 0 && (interval == 0 ? difference == 0 : difference % interval == 0);
                            };
                        }
                        // Passes the decision to the service, which checks leadership and the
                        // timing of the mark.
                        case "harbinger_kill" -> availability = context ->
                                session.apparentRoles().harbingerAttack(context.actor());
                        // The actor must be the perceived leader and have a known hostage who is
                        // publicly alive. During night selection it is also blocked in the round a
                        // hostage order was recorded.
                        case "hostage_kill" -> availability = context -> {
                            var state = session.apparentRoles().state(context.actor().id());
                            return state.perceivedLeader && state.hostage != null
                                    && session.presentation().publiclyAlive(state.hostage)
                                    && (session.phase() != MatchPhase.NIGHT_SELECTION
                                    || state.hostageOrderRound != session.round());
                        };
                        default -> {
                        }
                    }
                    return inert(ability, ability.id(), rule, targets, availability);
                }).toList());
        // Returned as an unmodifiable copy, so callers cannot add or remove definitions.
        return List.copyOf(definitions);
    }

    /**
     * definitions runs before the clear, so an unsupported role or action throws while the
     * player's current abilities are still in place; after that, all of them are replaced.
     */
    public static void install(GameSession session, GamePlayer player, String role) {
        var definitions = definitions(session, role);
        player.abilities().clear();
        for (var definition : definitions) {
            var ability = session.newAbilityInstance(player, definition);
            // The APPARENT nature is what ApparentRoleService.committed checks before it records a
            // choice.
            ability.setNature(AbilityNature.APPARENT);
            player.abilities().add(ability);
        }
    }

    /**
     * Gives an empty list for a null target or for any ability id not named below.
     */
    public static List<UUID> killBadgeTargets(
            GameSession session, GamePlayer actor, String abilityId, AbilityTarget target) {
        if (target == null) {
            return List.of();
        }
        return switch (abilityId) {
            case "imp_kill", "shabaloth_kill", "greater_imp_kill",
                    "fang_gu_kill", "tribunal_kill", "marionettist_kill",
                    "tyrant_kill", "headsman_kill", "reaper_kill",
                    "mimic_kill", "po_kill", "hitman_kill",
                    "hydra_consensus", "harbinger_kill" -> switch (target) {
                case AbilityTarget.PlayerTarget player -> List.of(player.playerId());
                case AbilityTarget.PlayerListTarget players -> players.players();
                default -> List.of();
            };
            // These casts assume the target kind that the ability's spec asks for; any other kind
            // throws ClassCastException.
            case "hunter_guess" -> List.of(((AbilityTarget.PlayerRoleGuessTarget) target).player());
            case "scythe_anchor" ->
                    List.of(((AbilityTarget.PlayerDirectionTarget) target).playerId());
            // The hostage kill has no chosen player, so the mark goes to the hostage recorded in
            // the actor's apparent state, or to no one if none is recorded.
            case "hostage_kill" -> {
                UUID hostage = session.apparentRoles().state(actor.id()).hostage;
                yield hostage == null ? List.of() : List.of(hostage);
            }
            default -> List.of();
        };
    }

    /**
     * Keeps the spec's kind, bounds and flags but replaces its exclusions with one per player id,
     * all with the same reason key; an empty set gives no exclusions.
     */
    private static TargetSpec excluded(TargetSpec spec, Set<UUID> excluded, String reason) {
        return new TargetSpec(spec.kind(), spec.minimumPlayers(), spec.maximumPlayers(),
                spec.life(), spec.allowSelf(), spec.lifeView(),
                excluded.stream().map(player -> new TargetExclusion(player, reason)).toList());
    }

    // Copies the source ability as a private, automatic definition whose effect does nothing;
    // the hydra consensus takes its own night settings instead of the source's.
    private static AbilityDefinition inert(AbilityDefinition source, String id, TargetRule rule,
            TargetSpecResolver targets, AbilityAvailabilityRule availability) {
        // For the hydra, the rule passed in is ignored so that any target is accepted, and it gets
        // one use with an each-night reset; for other ids the caller's rule is used.
        boolean hydra = id.equals("hydra_consensus");
        return new AbilityDefinition(
                id, hydra ? "ability.veiled.hydra_consensus.name" : source.nameTranslationKey(),
                hydra ? "ability.veiled.hydra_consensus.description" : source.descriptionTranslationKey(),
                hydra ? AbilityTrigger.ACTIVE_NIGHT : source.trigger(),
                hydra ? ActionWindow.NIGHT : source.actionWindow(),
                hydra ? ResolutionTiming.NIGHT_END : source.resolutionTiming(),
                source.resolutionStep(), source.deliveryTiming(), source.consumptionTiming(),
                hydra ? UseResetPolicy.EACH_NIGHT : source.resetPolicy(),
                OwnerLifePolicy.ALIVE_ONLY, source.pendingDeathPolicy(),
                source.targetValidationPolicy(),
                hydra ? 1 : source.maximumUses(), hydra ? (context, target) -> true : rule,
                (context, intent, results) -> true, availability, source.targetSpec(), targets,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                source.eventRule(),
                hydra ? ChoiceRequirement.REQUIRED : source.choiceRequirement(),
                source.promptTimeoutPolicy(), DysfunctionPolicy.UNAFFECTED)
                .withConcepts(hydra ? CollectiveNightActionService.HYDRA_CONCEPTS : source.concepts());
    }
}
