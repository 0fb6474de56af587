/*
 * Builds grimoire snapshots of the current night, and the set of alternative snapshots an observer
 * cannot rule out. captureNightOpportunities records in the ledger, for each living actor's usable
 * night ability that projects marks, the legal targets that ability could take. plausibleSnapshots
 * later reads those records to vary marks per opportunity and, given an observer, swaps or
 * substitutes the roles of other living players. Every snapshot starts from projectedTruth, which
 * merges visible statuses, protections and bad-team lethal attempts for the session's round.
 * Capture must run first, or there are no opportunities to vary or check against.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.TargetSpecContext;
import net.dornerex.veiled.game.history.GrimoireOpportunityRecord;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.status.StatusFlag;

public final class GrimoireService {
    private final GameSession session;

    /**
     * Pairs a mark with its target and the ability instance that produced it, so an override can
     * strip all marks of one instance. The source may be null for statuses with no matching
     * application tonight.
     */
    private record ProjectedMark(UUID target, UUID sourceAbilityInstanceId, GrimoireMark mark) {}

    public GrimoireService(GameSession session) {
        this.session = session;
    }

    /**
     * Walks living players in seat order and records an opportunity for each ability that projects
     * marks, acts at night, has uses left and passes its availability rule, skipping actors
     * flagged BLOCK_ACTIVE_ABILITIES.
     */
    public void captureNightOpportunities() {
        for (var actor : session.playersBySeat()) {
            if (!actor.alive()) {
                continue;
            }
            for (var ability : actor.abilities()) {
                var definition = ability.definition();
                var projections = GrimoireProjections.forAbility(definition.id());
                if (projections.isEmpty()
                        || definition.actionWindow() != ActionWindow.NIGHT
                        || !ability.hasUses()
                        || !definition.availabilityRule().available(
                        new AbilityAvailabilityContext(session, actor, ability, null))
                        || session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)) {
                    continue;
                }
                // Targets are enumerated from the effective spec, so the ledger stores every
                // choice the actor could plausibly have made. maySkip is set when the choice is
                // optional.
                var spec = definition.effectiveTargetSpec(new TargetSpecContext(session, actor, ability));
                var targets = PlausibleTargetEnumerator.enumerate(session, actor, ability, spec);
                session.ledger().grimoireOpportunity(session.factContext(), new GrimoireOpportunityRecord(
                        session.round(),
                        session.currentTick(),
                        actor.id(),
                        ability.instanceId(),
                        definition.id(),
                        projections,
                        targets,
                        definition.choiceRequirement() == ChoiceRequirement.OPTIONAL));
            }
        }
    }

    /**
     * Snapshot of the actual projected marks with each player's real role.
     */
    public InformationValue snapshot() {
        return buildSnapshot(projectedTruth());
    }

    public List<InformationValue> plausibleSnapshots(InformationValue truth) {
        return plausibleSnapshots(truth, null);
    }

    /**
     * Truth is added first, and the LinkedHashSet drops duplicates by value equality, so truth is
     * always element 0 and identical alternatives appear once. Without an observer only mark
     * alternatives are produced, since roster plausibility is judged from an observer's view.
     */
    public List<InformationValue> plausibleSnapshots(InformationValue truth, UUID observer) {
        var candidates = new LinkedHashSet<InformationValue>();
        candidates.add(truth);
        addMarkAlternatives(candidates);
        if (observer != null) {
            addRosterAlternatives(candidates, observer);
        }
        return List.copyOf(candidates);
    }

    /**
     * For each opportunity tonight, adds one snapshot per legal target, plus a no-action snapshot
     * when skipping was optional. Each snapshot varies only that opportunity's marks, so no
     * alternative combines the choices of two actors.
     */
    private void addMarkAlternatives(Set<InformationValue> candidates) {
        for (var opportunity : session.ledger().grimoireOpportunitiesTonight(session.round())) {
            if (opportunity.maySkip()) {
                candidates.add(withOverride(opportunity, null));
            }
            for (var target : opportunity.legalTargets()) {
                candidates.add(withOverride(opportunity, target));
            }
        }
    }

    /**
     * Tries two kinds of change on a working map seeded with the real roles. First it replaces one
     * living non-observer player's role with each other possible role, then it swaps roles between
     * every pair of such players. A change is kept only if the observer's public view allows it
     * and projected actions stay consistent; it is then undone.
     */
    private void addRosterAlternatives(Set<InformationValue> candidates, UUID observer) {
        Map<UUID, RoleDefinition> assignment = new LinkedHashMap<>();
        session.playersBySeat().forEach(seated -> assignment.put(seated.id(), seated.role().definition()));
        for (var player : session.playersBySeat()) {
            if (player.id().equals(observer) || !player.alive()) {
                continue;
            }
            RoleDefinition actual = player.role().definition();
            // Role ids are sorted, so the order of candidates is deterministic.
            for (var roleId : session.possibleRoleIds().stream().sorted().toList()) {
                if (roleId.equals(actual.id())) {
                    continue;
                }
                assignment.put(player.id(), session.content().role(roleId));
                if (plausibleToObserver(observer, assignment) && preservesProjectedActions(assignment)) {
                    candidates.add(buildSnapshot(projectedTruth(), assignment));
                }
            }
            // Restores the real role, so each substitution tests exactly one change.
            assignment.put(player.id(), actual);
        }
        var players = session.playersBySeat().stream()
                .filter(GamePlayer::alive)
                .filter(seated -> !seated.id().equals(observer))
                .toList();
        // Uses first < second so each pair is swapped once; for example, three players give three
        // swaps.
        for (int first = 0; first < players.size(); first++) {
            for (int second = first + 1; second < players.size(); second++) {
                var left = players.get(first);
                var right = players.get(second);
                assignment.put(left.id(), right.role().definition());
                assignment.put(right.id(), left.role().definition());
                if (plausibleToObserver(observer, assignment) && preservesProjectedActions(assignment)) {
                    candidates.add(buildSnapshot(projectedTruth(), assignment));
                }
                assignment.put(left.id(), left.role().definition());
                assignment.put(right.id(), right.role().definition());
            }
        }
    }

    /**
     * Constrains a public-world query from the observer's view to the given role for every player,
     * and asks whether that world is still possible.
     */
    private boolean plausibleToObserver(UUID observer, Map<UUID, RoleDefinition> assignment) {
        var world = new PublicWorldQuery(session, observer);
        assignment.forEach((player, role) -> world.role(player, candidate -> candidate.id().equals(role.id())));
        return world.possible();
    }

    /**
     * Union of the ability ids with a grimoire projection across the given roles; as a set, it
     * ignores which player holds them.
     */
    private Set<String> projectedAbilityIds(Collection<RoleDefinition> roles) {
        return roles.stream()
                .flatMap(role -> role.abilityIds().stream())
                .filter(id -> !GrimoireProjections.forAbility(id).isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Ability ids with the NO_EFFECT dysfunction policy, dropping NOT_FIRST_NIGHT abilities while
     * the round is 0. A candidate role must match the real role on this set.
     */
    private Set<String> mechanicalAbilityIds(RoleDefinition role) {
        return role.abilityIds().stream()
                .filter(id -> session.content().ability(id).dysfunctionPolicy() == DysfunctionPolicy.NO_EFFECT)
                .filter(id -> session.round() > 0
                        || session.content().ability(id).availabilityRule() != AbilityAvailability.NOT_FIRST_NIGHT)
                .collect(Collectors.toSet());
    }

    /**
     * Rejects an assignment that would change observable mechanics. The set of projecting
     * abilities in play must stay the same, each recorded opportunity's actor must still hold that
     * ability, and mechanical ability sets must match per player. After round 0, a player whose
     * real role projects marks must keep that role, and in any round so must a player who sourced
     * a grimoire-visible status.
     */
    private boolean preservesProjectedActions(Map<UUID, RoleDefinition> assignment) {
        var currentRoles = session.playersBySeat().stream()
                .map(seated -> seated.role().definition())
                .toList();
        if (!projectedAbilityIds(assignment.values()).equals(projectedAbilityIds(currentRoles))) {
            return false;
        }
        for (var opportunity : session.ledger().grimoireOpportunitiesTonight(session.round())) {
            if (!assignment.get(opportunity.actor()).abilityIds().contains(opportunity.abilityId())) {
                return false;
            }
        }
        for (var player : session.playersBySeat()) {
            RoleDefinition candidate = assignment.get(player.id());
            if (!mechanicalAbilityIds(candidate).equals(mechanicalAbilityIds(player.role().definition()))) {
                return false;
            }
            if (session.round() > 0
                    && !projectedAbilityIds(List.of(player.role().definition())).isEmpty()
                    && !candidate.id().equals(player.role().definition().id())) {
                return false;
            }
            for (var target : session.playersBySeat()) {
                for (var status : target.statuses()) {
                    if (status.definition().grimoireVisible()
                            && status.source() != null
                            && player.id().equals(status.source().actor())
                            && !candidate.id().equals(player.role().definition().id())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Truth marks come in this order: visible statuses, then protections, then lethal attempts
     * from the BAD team. Lethal attempts by other teams project nothing.
     */
    private List<ProjectedMark> projectedTruth() {
        var marks = new ArrayList<ProjectedMark>(statusMarks());
        session.ledger().protectionsTonight(session.round())
                .forEach(record -> marks.add(new ProjectedMark(record.target(), record.abilityInstanceId(),
                        GrimoireMark.protectedPlayer())));
        session.ledger().lethalAttemptsTonight(session.round()).stream()
                .filter(record -> record.sourceTeam() == Team.BAD)
                .forEach(record -> marks.add(new ProjectedMark(record.target(), record.abilityInstanceId(),
                        GrimoireMark.murderTarget())));
        return List.copyOf(marks);
    }

    /**
     * Adds one STATUS mark per grimoire-visible status on each player. Its source is the ability
     * instance of the last matching application recorded tonight for that target and status, or
     * null if there is none. Statuses from earlier nights therefore have a null source and survive
     * every override.
     */
    private List<ProjectedMark> statusMarks() {
        var result = new ArrayList<ProjectedMark>();
        var tonight = session.ledger().statusApplicationsTonight(session.round());
        for (var player : session.playersBySeat()) {
            for (var status : player.statuses()) {
                if (!status.definition().grimoireVisible()) {
                    continue;
                }
                UUID source = tonight.stream()
                        .filter(record -> record.target().equals(player.id()))
                        .filter(record -> record.statusId().equals(status.definition().id()))
                        .reduce((first, second) -> second)
                        .map(NightStatusApplicationRecord::abilityInstanceId)
                        .orElse(null);
                result.add(new ProjectedMark(player.id(), source, GrimoireMark.status(status.definition().id())));
            }
        }
        return result;
    }

    /**
     * Removes every mark produced by this opportunity's ability instance, then adds its
     * projections on each player of the chosen target. A null target models skipping and leaves
     * those marks removed; target kinds other than a player or player list add nothing.
     */
    private InformationValue withOverride(GrimoireOpportunityRecord opportunity, AbilityTarget target) {
        var marks = new ArrayList<ProjectedMark>(projectedTruth());
        marks.removeIf(mark -> opportunity.abilityInstanceId().equals(mark.sourceAbilityInstanceId()));
        if (target != null) {
            for (var player : targetPlayers(target)) {
                for (var projection : opportunity.projections()) {
                    marks.add(new ProjectedMark(player, opportunity.abilityInstanceId(), projection));
                }
            }
        }
        return buildSnapshot(marks);
    }

    private InformationValue buildSnapshot(List<ProjectedMark> projected) {
        return buildSnapshot(projected, Map.of());
    }

    /**
     * Builds one entry per seated player, using the override role when one is given and the real
     * role otherwise; the alive state always comes from the live player.
     */
    private InformationValue buildSnapshot(
            List<ProjectedMark> projected, Map<UUID, RoleDefinition> roles) {
        var entries = session.playersBySeat().stream().map(player -> {
                    RoleDefinition role = roles.getOrDefault(player.id(), player.role().definition());
                    var marks = projected.stream()
                            .filter(mark -> mark.target().equals(player.id()))
                            .map(ProjectedMark::mark)
                            .toList();
                    return new GrimoireEntry(
                            player.id(),
                            role.id(),
                            role.team().name(),
                            role.archetype().name(),
                            player.alive(),
                            marks);
                })
                .toList();
        return InformationValue.grimoire(entries);
    }

    private static List<UUID> targetPlayers(AbilityTarget target) {
        return switch (target) {
            case AbilityTarget.PlayerTarget player -> List.of(player.playerId());
            case AbilityTarget.PlayerListTarget list -> list.players();
            default -> List.of();
        };
    }
}
