/*
 * Builds grimoire views of the session: one truthful snapshot of every seat's role, team, life
 * state and projected marks, plus alternative snapshots a player could consider plausible. At
 * night, each living actor's eligible night ability that has grimoire projections is recorded in
 * the ledger, together with every target it could legally have chosen. Those recorded
 * opportunities then drive mark alternatives: each legal target, or a skip where one is allowed,
 * replaces the marks that ability instance placed. Given an observer, the Alternatives recipe also
 * varies seat roles through single replacements and pairwise swaps, filtered by mechanical rules
 * and a public-world query. Longer work is returned as ExactWork, chained with map and then and
 * run to completion with finish().
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.information.GrimoireOpportunityRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.knowledge.information.domain.DomainInputs;
import net.dornerex.veiled.game.knowledge.information.domain.WorldRecipeInputs;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PlausibleTargetEnumerator;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.mechanics.status.StatusInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class GrimoireService {

  /**
   * A mark on one target player, with the ability instance that placed it; the source is null for
   * a status with no application record tonight, so withOverride never removes that mark.
   */
  private record ProjectedMark(UUID target, UUID sourceAbilityInstanceId, GrimoireMark mark) {}

  private final GameSession session;

  public GrimoireService(GameSession session) {
    this.session = session;
  }

  /**
   * Runs the capture to completion right away and appends each record to the ledger in the order
   * the capture produced it.
   */
  public void captureNightOpportunities() {
    for (GrimoireOpportunityRecord opportunity : beginCaptureNightOpportunities().finish()) {
      session.ledger().grimoireOpportunity(session.factContext(), opportunity);
    }
  }

  /**
   * Round and tick are read once, so every record from one capture shares them; eligible pairs are
   * collected in seat order and then ability order before any target enumeration starts.
   */
  public ExactWork<List<GrimoireOpportunityRecord>> beginCaptureNightOpportunities() {
    int round = session.round();
    long tick = session.currentTick();
    List<CaptureInput> inputs = new ArrayList<>();
    for (GamePlayer actor : session.playersBySeat()) {
      if (!actor.alive()) {
        continue;
      }
      for (AbilityInstance ability : actor.abilities()) {
        if (ability.nature() == AbilityNature.APPARENT) {
          continue; // apparent abilities never project onto the grimoire
        }
        AbilityDefinition definition = ability.definition();
        List<GrimoireMark> projections = GrimoireProjections.forAbility(definition.id());
        // An ability is skipped when it has no projections, is not a night ability, has no uses
        // left or fails its availability rule, and every ability is skipped while the actor's
        // active abilities are blocked.
        if (projections.isEmpty() || definition.actionWindow() != ActionWindow.NIGHT
            || !ability.hasUses()
            || !definition.availabilityRule()
                .available(new AbilityAvailabilityContext(session, actor, ability, null))
            || session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)) {
          continue;
        }
        TargetSpec spec = definition.effectiveTargetSpec(
            new TargetSpecContext(session, actor, ability));
        // maySkip is true only for OPTIONAL choices, and beginMarkAlternatives later adds a
        // no-target override for those.
        inputs.add(new CaptureInput(
            actor,
            ability,
            spec,
            List.copyOf(projections),
            definition.choiceRequirement() == ChoiceRequirement.OPTIONAL));
      }
    }
    // Each input's plausible targets are enumerated in turn and wrapped in one record, so the
    // result has one record per input, in input order.
    return ExactWork.sequence(
        inputs,
        input -> PlausibleTargetEnumerator.beginEnumeration(
            session, input.actor(), input.ability(), input.spec())
            .map(targets -> new GrimoireOpportunityRecord(
                round,
                tick,
                input.actor().id(),
                input.ability().instanceId(),
                input.ability().definition().id(),
                input.projections(),
                targets,
                input.maySkip())));
  }

  /**
   * Builds the snapshot from the marks actually present now.
   */
  public InformationValue snapshot() {
    return buildSnapshot(projectedTruth());
  }

  public List<InformationValue> plausibleSnapshots(InformationValue truth) {
    return plausibleSnapshots(truth, null);
  }

  /**
   * With an observer, enumerates the worlds that observer may consider plausible. With a null
   * observer only alternative mark placements are enumerated; every seat keeps its actual role.
   */
  public List<InformationValue> plausibleSnapshots(InformationValue truth, UUID observer) {
    // With an observer, role alternatives are included by finishing the capture and enumerating
    // the resulting domain inputs.
    if (observer != null) {
      return beginPlausibleCapture(truth, observer).finish().enumerate();
    }
    // The LinkedHashSet keeps truth first and drops repeats; for example, an override that picks
    // the target actually chosen rebuilds the truth and disappears.
    LinkedHashSet<InformationValue> candidates = new LinkedHashSet<>();
    candidates.add(truth);
    candidates.addAll(beginMarkAlternatives(projectedTruth()).finish());
    return List.copyOf(candidates);
  }

  /**
   * role holds the role definition id.
   */
  private record Seat(UUID player, String role, boolean alive) {}

  /**
   * Returns the union of projected ability ids, so a count is lost: two roles sharing one
   * projected ability contribute it once.
   */
  private static Set<String> projectedAbilityIds(Collection<RoleDefinition> roles) {
    return roles.stream()
        .flatMap(role -> role.abilityIds().stream())
        .filter(id -> !GrimoireProjections.forAbility(id).isEmpty())
        .collect(Collectors.toSet());
  }

  /**
   * An immutable recipe; the compact constructor copies every collection, so later changes to the
   * caller's lists do not reach the enumeration.
   */
  private record Alternatives(UUID observer, InformationValue truth,
                              List<InformationValue> markAlternatives, List<Seat> seats,
                              List<String> possibleRoles, List<ProjectedMark> projected,
                              List<GrimoireOpportunityRecord> opportunities, Set<UUID> fixedPlayers,
                              int round)
      implements WorldRecipeInputs.Recipe {

    private Alternatives {
      markAlternatives = List.copyOf(markAlternatives);
      seats = List.copyOf(seats);
      possibleRoles = List.copyOf(possibleRoles);
      projected = List.copyOf(projected);
      opportunities = List.copyOf(opportunities);
      fixedPlayers = Set.copyOf(fixedPlayers);
    }

    @Override
    public ExactWork<List<InformationValue>> beginEnumeration(PublicWorldQuery.Inputs world) {
      // Holds the real role of each seat in seat order; every candidate assignment starts as a
      // copy of it.
      LinkedHashMap<UUID, String> actual = new LinkedHashMap<>();
      seats.forEach(seat -> actual.put(seat.player(), seat.role()));
      // Only living seats other than the observer are varied, so dead seats and the observer
      // always keep their real role.
      List<Seat> living = seats.stream()
          .filter(Seat::alive).filter(seat -> !seat.player().equals(observer)).toList();
      // One assignment for each pair of a living seat and a role other than its own: 3 living
      // seats and 5 possible roles that include each seat's role give 3 × 4 = 12.
      Stream<Map<UUID, String>> replacements = living.stream().flatMap(
          seat -> possibleRoles.stream().filter(role -> !role.equals(seat.role())).map(role -> {
            LinkedHashMap<UUID, String> assignment = new LinkedHashMap<>(actual);
            assignment.put(seat.player(), role);
            return Collections.unmodifiableMap(assignment);
          }));
      // Each unordered pair is taken once, because second starts above first; 4 living seats give
      // 6 swaps.
      Stream<Map<UUID, String>> swaps =
          IntStream.range(0, living.size()).boxed().flatMap(first -> IntStream
              .range(first + 1, living.size()).mapToObj(second -> {
                Seat left = living.get(first);
                Seat right = living.get(second);
                LinkedHashMap<UUID, String> assignment = new LinkedHashMap<>(actual);
                assignment.put(left.player(), right.role());
                assignment.put(right.player(), left.role());
                return Collections.unmodifiableMap(assignment);
              }));
      // All replacements are tried before any swap.
      Iterator<Map<UUID, String>> assignments = Stream.concat(replacements, swaps).iterator();
      // An assignment that breaks projected actions is rejected at once without a query; otherwise
      // a public-world query pins each player to the assigned role id, and every assignment that
      // passes is turned into a snapshot.
      return DomainSearch.filter(assignments, assignment -> {
            if (!preservesProjectedActions(world.content(), assignment)) {
              return ExactWork.completed(false);
            }
            PublicWorldQuery query = new PublicWorldQuery(world);
            assignment.forEach((player, role) -> query.role(player,
                definition -> definition.id().equals(role)));
            return query.beginWork();
          }, assignment -> snapshot(world.content(), assignment))
          .map(roster -> {
            // Truth comes first, then the mark alternatives, then the role alternatives, with
            // duplicates across the three dropped.
            LinkedHashSet<InformationValue> candidates = new LinkedHashSet<>();
            candidates.add(truth);
            candidates.addAll(markAlternatives);
            candidates.addAll(roster);
            return List.copyOf(candidates);
          });
    }

    /**
     * Team and archetype come from the assigned role definition, unlike buildSnapshot, which uses
     * the player's effective team; the marks stay on their seats unchanged.
     */
    private InformationValue snapshot(ContentCatalog content, Map<UUID, String> assignment) {
      return InformationValue.grimoire(seats.stream().map(seat -> {
            RoleDefinition role = content.role(assignment.get(seat.player()));
            return new GrimoireEntry(seat.player(), role.id(),
                role.team().name(), role.archetype().name(),
                seat.alive(),
                projected.stream().filter(mark -> mark.target().equals(seat.player()))
                    .map(ProjectedMark::mark).toList());
          })
          .toList());
    }

    // An assignment is kept only if it leaves the set of projected abilities and every recorded
    // opportunity's ability in place, and each changed seat keeps its mechanical abilities
    // and is not a fixed player.
    private boolean preservesProjectedActions(ContentCatalog content,
                                              Map<UUID, String> assignment) {
      List<RoleDefinition> candidateRoles =
          assignment.values().stream().map(content::role).toList();
      List<RoleDefinition> currentRoles =
          seats.stream().map(seat -> content.role(seat.role())).toList();
      // Compares sets, so an assignment may move a projected ability to another seat as long as
      // the set of projected abilities in play stays the same.
      if (!projectedAbilityIds(candidateRoles).equals(projectedAbilityIds(currentRoles))) {
        return false;
      }
      // Each actor of an opportunity recorded tonight must still hold a role that owns that
      // ability.
      for (GrimoireOpportunityRecord opportunity : opportunities) {
        if (!content.role(assignment.get(opportunity.actor())).abilityIds()
            .contains(opportunity.abilityId())) {
          return false;
        }
      }
      for (Seat seat : seats) {
        String candidate = assignment.get(seat.player());
        // Unchanged seats skip the remaining checks, so a fixed player passes as long as their
        // role is not changed.
        if (candidate.equals(seat.role())) {
          continue;
        }
        // A changed seat must keep the same mechanical abilities and must not be fixed.
        if (!mechanicalAbilityIds(content, content.role(candidate))
              .equals(mechanicalAbilityIds(content, content.role(seat.role())))
              || fixedPlayers.contains(seat.player())) {
          return false;
        }
      }
      return true;
    }

    /**
     * Mechanical abilities are those whose dysfunction policy is NO_EFFECT; on round 0, abilities
     * marked NOT_FIRST_NIGHT are left out, so roles that differ only in such an ability can still
     * be exchanged on the first night.
     */
    private Set<String> mechanicalAbilityIds(ContentCatalog content, RoleDefinition role) {
      return role.abilityIds().stream()
          .filter(id -> content.ability(id).dysfunctionPolicy() == DysfunctionPolicy.NO_EFFECT)
          .filter(id -> round > 0
              || content.ability(id).availabilityRule() != AbilityAvailability.NOT_FIRST_NIGHT)
          .collect(Collectors.toSet());
    }
  }

  /**
   * Gathers everything the Alternatives recipe needs from the live session, so the enumeration
   * itself reads only the captured world and these values.
   */
  public ExactWork<DomainInputs> beginPlausibleCapture(InformationValue truth, UUID observer) {
    List<ProjectedMark> projected = projectedTruth();
    List<Seat> seats =
        session.playersBySeat().stream().map(p -> new Seat(p.id(), p.role().definition().id(),
            p.alive())).toList();
    List<GrimoireOpportunityRecord> opportunities =
        session.ledger().grimoireOpportunitiesTonight(session.round());
    // A player is fixed once they hold a projected ability after round 0, or when they are the
    // source actor of any status visible on the grimoire, whoever carries that status.
    HashSet<UUID> fixed = new HashSet<>();
    for (GamePlayer player : session.playersBySeat()) {
      if (session.round() > 0 && !projectedAbilityIds(List.of(player.role().definition()))
          .isEmpty()) {
        fixed.add(player.id());
      }
      for (GamePlayer target : session.playersBySeat()) {
        for (StatusInstance status : target.statuses()) {
          if (status.definition().grimoireVisible() && status.source() != null
              && player.id().equals(status.source().actor())) {
            fixed.add(player.id());
          }
        }
      }
    }
    // Sorting gives the replacement enumeration a stable order.
    List<String> roles = session.possibleRoleIds().stream().sorted().toList();
    int round = session.round();
    // The mark alternatives are started before the world capture, and their result is combined
    // inside then.
    ExactWork<List<InformationValue>> marks = beginMarkAlternatives(projected);
    return PublicWorldQuery.beginCapture(session, observer, Set.of())
        .then(world -> marks.map(alternatives -> new WorldRecipeInputs(world,
            new Alternatives(observer, truth, alternatives, seats, roles, projected,
                opportunities, fixed, round))));
  }

  private ExactWork<List<InformationValue>> beginMarkAlternatives(List<ProjectedMark> projected) {
    // Each opportunity contributes one override per legal target and one extra override with no
    // target when it may skip: 4 targets with a skip give 5.
    ArrayList<MarkOverride> overrides = new ArrayList<>();
    for (GrimoireOpportunityRecord opportunity : session.ledger()
        .grimoireOpportunitiesTonight(session.round())) {
      if (opportunity.maySkip()) {
        overrides.add(new MarkOverride(opportunity, null));
      }
      opportunity.legalTargets()
          .forEach(target -> overrides.add(new MarkOverride(opportunity, target)));
    }
    // The predicate always passes, so every override yields exactly one snapshot.
    return DomainSearch.filter(
        overrides.iterator(),
        override -> ExactWork.completed(true),
        override ->
            withOverride(projected, override.opportunity(), override.target()));
  }

  /**
   * Collects visible status marks, badge marks, protected-player marks for tonight's protections
   * and murder-target marks only for lethal attempts from the BAD team.
   */
  private List<ProjectedMark> projectedTruth() {
    List<ProjectedMark> marks = new ArrayList<>(statusMarks());
    for (GrimoireBadgeProjection badge : GrimoireBadgeProjection.capture(session)) {
      marks.add(new ProjectedMark(badge.player(), badge.sourceAbilityInstanceId(),
          GrimoireMark.badge(badge.badgeId())));
    }
    session.ledger().protectionsTonight(session.round()).forEach(record ->
        marks.add(new ProjectedMark(record.target(), record.abilityInstanceId(),
            GrimoireMark.protectedPlayer())));
    session.ledger().lethalAttemptsTonight(session.round()).stream()
        .filter(record -> record.sourceTeam() == Team.BAD)
        .forEach(record -> marks.add(new ProjectedMark(record.target(),
            record.abilityInstanceId(), GrimoireMark.murderTarget())));
    return List.copyOf(marks);
  }

  private List<ProjectedMark> statusMarks() {
    List<ProjectedMark> result = new ArrayList<>();
    List<NightStatusApplicationRecord> tonight =
        session.ledger().statusApplicationsTonight(session.round());
    for (GamePlayer player : session.playersBySeat()) {
      for (StatusInstance status : player.statuses()) {
        if (!status.definition().grimoireVisible()) {
          continue;
        }
        // Takes the last matching application record tonight, since reduce keeps the second of
        // each pair; a status applied on an earlier night finds no record and gets a null source.
        UUID source = tonight.stream().filter(record -> record.target().equals(player.id()))
            .filter(record -> record.statusId().equals(status.definition().id())).reduce(
                (first, second) -> second).map(NightStatusApplicationRecord::abilityInstanceId)
            .orElse(null);
        result.add(new ProjectedMark(player.id(), source,
            GrimoireMark.status(status.definition().id())));
      }
    }
    return result;
  }

  private InformationValue withOverride(List<ProjectedMark> projected,
                                        GrimoireOpportunityRecord opportunity,
                                        AbilityTarget target) {
    List<ProjectedMark> marks = new ArrayList<>(projected);
    // Replace every mark this ability instance placed with the marks for the given target.
    marks.removeIf(mark -> opportunity.abilityInstanceId().equals(mark.sourceAbilityInstanceId()));
    // A null target means the ability was skipped: its marks are removed and none are added.
    if (target != null) {
      for (GrimoireMark projection : opportunity.projections()) {
        // Badge projections find their recipients through GrimoireBadgeProjection; every other
        // projection marks the target's explicit players.
        List<UUID> players = projection.type() == GrimoireMarkType.BADGE
            ? GrimoireBadgeProjection.targets(session, opportunity.abilityId(), target)
            : target.explicitPlayers();
        for (UUID player : players) {
          marks.add(new ProjectedMark(player, opportunity.abilityInstanceId(), projection));
        }
      }
    }
    return buildSnapshot(marks);
  }

  private InformationValue buildSnapshot(List<ProjectedMark> projected) {
    // Builds one entry per seat in seat order, with the team taken from the player's effective
    // team rather than from the role definition.
    List<GrimoireEntry> entries = session.playersBySeat().stream().map(player -> {
      RoleDefinition role = player.role().definition();
      List<GrimoireMark> marks = projected.stream()
          .filter(mark -> mark.target().equals(player.id()))
          .map(ProjectedMark::mark).toList();
      return new GrimoireEntry(player.id(), role.id(),
          player.effectiveTeam().name(), role.archetype().name(), player.alive(), marks);
    }).toList();
    return InformationValue.grimoire(entries);
  }
}
