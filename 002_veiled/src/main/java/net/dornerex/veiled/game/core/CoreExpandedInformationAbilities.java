/*
 * Registers information abilities for the start of the game (steward, knight, noble, shugenja,
 * snitch) and for the night (seamstress, chambermaid, nightwatchman). Start infos pick players by
 * how they register through context.registration(), and every random choice uses the session's
 * random source. Night infos read the chosen targets. Most results go through out.observe as
 * modifiable ObservationRequests, built by the observe helper, which derives the ObservationType
 * from the value type. Shugenja and seamstress build their requests directly, and the snitch
 * grants KnowledgeEntry records instead of observations. Chambermaid depends on
 * selectedActiveNightAbility reading the current round's ledger, so its count covers only
 * decisions recorded there.
 */
package net.dornerex.veiled.game.core;

import java.util.List;

import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.TargetLifeRequirement;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.KnowledgeGrant;
import net.dornerex.veiled.game.action.ObservationRequest;
import net.dornerex.veiled.game.action.ResolutionAccumulator;
import net.dornerex.veiled.game.information.InformationRecipientPolicy;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.KnowledgeEntry;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.information.PublicBooleanDomains;
import net.dornerex.veiled.game.information.PublicInformationDomains;
import net.dornerex.veiled.game.information.PublicNightActionDomains;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

final class CoreExpandedInformationAbilities {
    private CoreExpandedInformationAbilities() {
    }

    static void initialize() {
        // Shows one random other player who registers as GOOD. If nobody else registers as GOOD,
        // it throws instead of showing an empty answer.
        AbilityBuilders.startInfo("steward_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, out) -> {
            List<GamePlayer> good = context.session().playersBySeat().stream()
                    .filter(player -> !player.id().equals(intent.actorId()))
                    .filter(player -> context.registration().resolve(player.id()).team() == Team.GOOD)
                    .toList();
            if (good.isEmpty()) {
                throw new IllegalStateException("Steward has no valid Good registration");
            }
            observe(
                    out,
                    intent.actorId(),
                    InformationSubject.none(),
                    InformationValue.player(context.session().random().choose(good).id()),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.steward(intent.actorId())
            );
            return true;
        });

        AbilityBuilders.startInfo("knight_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, out) -> {
            // Candidates are all other players who do not register as INSTIGATOR. Two are taken
            // from a shuffled copy, so with six others including one Instigator, two of the five
            // remaining are shown.
            List<java.util.UUID> candidates = context.session().playersBySeat().stream()
                    .map(GamePlayer::id)
                    .filter(id -> !id.equals(intent.actorId()))
                    .filter(id -> context.registration().resolve(id).archetype() != RoleArchetype.INSTIGATOR)
                    .toList();
            if (candidates.size() < 2) {
                throw new IllegalStateException("Knight has fewer than two valid players");
            }
            observe(
                    out,
                    intent.actorId(),
                    InformationSubject.none(),
                    InformationValue.players(context.session().random().shuffled(candidates).subList(0, 2)),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.knight(intent.actorId())
            );
            return true;
        });

        AbilityBuilders.startInfo("noble_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, out) -> {
            // Other players are split by registered team, and any team other than GOOD or BAD is
            // ignored. At least one BAD and two GOOD are required, or the reading cannot be built.
            List<java.util.UUID> good = new java.util.ArrayList<>();
            List<java.util.UUID> evil = new java.util.ArrayList<>();
            for (GamePlayer player : context.session().playersBySeat()) {
                if (player.id().equals(intent.actorId())) {
                    continue;
                }
                switch (context.registration().resolve(player.id()).team()) {
                    case GOOD -> good.add(player.id());
                    case BAD -> evil.add(player.id());
                    default -> {
                    }
                }
            }
            if (evil.isEmpty() || good.size() < 2) {
                throw new IllegalStateException("Noble has no valid three-player reading");
            }
            // Two shuffled Good players plus one random Evil are shuffled again, so the Evil's
            // position in the list reveals nothing. For example, good [A,B,C] and evil [D] may
            // give [B,A,D], then [A,D,B].
            List<java.util.UUID> result = new java.util.ArrayList<>(context.session().random().shuffled(good).subList(0, 2));
            result.add(context.session().random().choose(evil));
            observe(
                    out,
                    intent.actorId(),
                    InformationSubject.none(),
                    InformationValue.players(context.session().random().shuffled(result)),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.noble(intent.actorId())
            );
            return true;
        });

        AbilityBuilders.startInfo("shugenja_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, out) -> {
            // For each other player who registers as BAD, the clockwise distance d and the
            // anticlockwise distance seats minus d are minimised separately, so the two minima can
            // come from different players. With 7 seats and Evils at distances 1 and 4, clockwise
            // is 1 and anticlockwise is min(6,3)=3, so the result is true.
            int seats = context.session().seats().clockwise().size();
            int clockwise = Integer.MAX_VALUE;
            int anticlockwise = Integer.MAX_VALUE;
            for (GamePlayer player : context.session().playersBySeat()) {
                if (player.id().equals(intent.actorId())
                        || context.registration().resolve(player.id()).team() != Team.BAD) {
                    continue;
                }
                int distance = context.session().seats().clockwiseDistance(intent.actorId(), player.id());
                clockwise = Math.min(clockwise, distance);
                anticlockwise = Math.min(anticlockwise, seats - distance);
            }
            // MAX_VALUE survives only if the loop met no BAD registration.
            if (clockwise == Integer.MAX_VALUE) {
                throw new IllegalStateException("Shugenja has no Evil registration");
            }
            // Equal distances in both directions are decided at random.
            boolean result = clockwise == anticlockwise
                    ? context.session().random().chance(0.5D)
                    : clockwise < anticlockwise;
            ObservationRequest request = ObservationRequest.modifiable(
                    intent.actorId(),
                    InformationSubject.none(),
                    ObservationType.BOOLEAN_RESULT,
                    InformationValue.yesNo(result),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicBooleanDomains.nearestEvilDirection(intent.actorId())
            );
            out.observe(request);
            return true;
        });

        // Has a use count of 1 and UseResetPolicy.NEVER, and asks for exactly two living players.
        // It answers yes when both register on the same team.
        AbilityBuilders.nightAction(
                "seamstress_info",
                TargetRules.exactlyLivingPlayers(2, false),
                TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.NEVER,
                CoreActionPolicies.LOCKED_INFORMATION,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, out) -> {
                    // The cast relies on the exactlyPlayers spec, which guarantees a
                    // PlayerListTarget with two entries.
                    List<java.util.UUID> players = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                    boolean same = context.registration().resolve(players.get(0)).team()
                            == context.registration().resolve(players.get(1)).team();
                    ObservationRequest request = ObservationRequest.modifiable(
                            intent.actorId(),
                            InformationSubject.players(players),
                            ObservationType.BOOLEAN_RESULT,
                            InformationValue.yesNo(same),
                            InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicBooleanDomains.sameTeam(intent.actorId(), players.get(0), players.get(1))
                    );
                    out.observe(request);
                    return true;
                }
        );

        // Counts how many of the two chosen players selected an active night ability this round,
        // giving 0, 1 or 2.
        AbilityBuilders.requiredNightAction(
                "chambermaid_info",
                TargetRules.exactlyLivingPlayers(2, false),
                TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.EACH_NIGHT,
                CoreActionPolicies.LOCKED_INFORMATION,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, out) -> {
                    List<java.util.UUID> players = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                    int count = (int) players.stream()
                            .filter(player -> selectedActiveNightAbility(context.session(), player))
                            .count();
                    observe(
                            out,
                            intent.actorId(),
                            InformationSubject.players(players),
                            InformationValue.integer(count),
                            InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicNightActionDomains.chambermaid(intent.actorId(), players)
                    );
                    return true;
                }
        );

        // The information goes to the chosen target, not to the actor. The target learns the
        // actor's id, and the domain excludes the recipient from the possible nightwatchman
        // holders.
        AbilityBuilders.nightAction(
                "nightwatchman_info",
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(TargetLifeRequirement.LIVING, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.NEVER,
                CoreActionPolicies.LOCKED_INFORMATION,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, out) -> {
                    java.util.UUID recipient = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    observe(
                            out,
                            recipient,
                            InformationSubject.none(),
                            InformationValue.player(intent.actorId()),
                            InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicInformationDomains.possibleRoleHolder(
                                    recipient,
                                    "nightwatchman",
                                    player -> !player.id().equals(recipient)
                            )
                    );
                    return true;
                }
        );

        // Recipients are classified by their starting role definition, not their current one. Each
        // Instigator learns the snitch's identity. Each Accomplice gets its own random draw of
        // three absent Good roles, so two Accomplices may receive different sets.
        AbilityBuilders.startInfo("snitch_safe_claims", (context, intent, out) -> {
            for (GamePlayer recipient : context.session().playersBySeat()) {
                RoleArchetype archetype = recipient.role().startingDefinition().archetype();
                if (archetype == RoleArchetype.INSTIGATOR) {
                    out.knowledge(new KnowledgeGrant(
                            recipient.id(),
                            new KnowledgeEntry(
                                    ObservationType.CUSTOM,
                                    InformationSubject.none(),
                                    InformationValue.player(intent.actorId()),
                                    "snitch_identity",
                                    0,
                                    net.dornerex.veiled.game.MatchPhase.STARTING
                            )
                    ));
                }
                // This check also sends Instigators to continue, because they were already handled
                // above.
                if (archetype != RoleArchetype.ACCOMPLICE) {
                    continue;
                }
                List<net.dornerex.veiled.game.role.RoleDefinition> claims = context.session()
                        .roleKnowledge()
                        .randomAbsentRoles(3, role -> role.team() == Team.GOOD, context.session().random());
                out.knowledge(new KnowledgeGrant(
                        recipient.id(),
                        new KnowledgeEntry(
                                ObservationType.ROLE_ABSENT,
                                InformationSubject.player(intent.actorId()),
                                InformationValue.roles(claims.stream().map(net.dornerex.veiled.game.role.RoleDefinition::id).toList()),
                                "snitch_safe_claims",
                                0,
                                net.dornerex.veiled.game.MatchPhase.STARTING
                        )
                ));
            }
            return true;
        });
    }

    /**
     * Scans the current round's ledger for SELECTED decisions by this player. "hydra_consensus"
     * counts whatever its trigger is, because it is tested before the content lookup. Any other
     * ability counts only if its trigger is ACTIVE_NIGHT.
     */
    private static boolean selectedActiveNightAbility(net.dornerex.veiled.game.GameSession session, java.util.UUID player) {
        return session.ledger().abilityDecisionsInRound(session.round()).stream()
                .filter(record -> record.actor().equals(player)
                        && record.kind() == net.dornerex.veiled.game.history.AbilityDecisionRecord.DecisionKind.SELECTED)
                .anyMatch(record -> record.abilityId().equals("hydra_consensus")
                        || session.content().ability(record.abilityId()).trigger()
                        == net.dornerex.veiled.game.ability.AbilityTrigger.ACTIVE_NIGHT);
    }

    private static void observe(
            ResolutionAccumulator out,
            java.util.UUID observer,
            InformationSubject subject,
            InformationValue value,
            InformationRecipientPolicy recipient,
            net.dornerex.veiled.game.information.InformationDomain domain
    ) {
        // BOOLEAN values become BOOLEAN_RESULT and INTEGER values become COUNT_RESULT, so
        // chambermaid's count is a COUNT_RESULT. Every other value type, such as the player
        // values, becomes CUSTOM.
        ObservationType type = switch (value.type()) {
            case BOOLEAN -> ObservationType.BOOLEAN_RESULT;
            case INTEGER -> ObservationType.COUNT_RESULT;
            default -> ObservationType.CUSTOM;
        };
        out.observe(ObservationRequest.modifiable(observer, subject, type, value, recipient, domain));
    }
}
