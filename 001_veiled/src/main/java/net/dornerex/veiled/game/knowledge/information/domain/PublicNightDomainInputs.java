/*
 * Answers the Coroner's question of whether the night's victims can be publicly explained without
 * a good-team attacker and whether they can be explained with one. Search is a resumable unit of
 * work that does one small step per budget unit. It first gathers every possible lethal
 * contribution, seat by seat and role by role. It then runs two depth-first passes that cover all
 * victims with non-competing contributions. The first pass allows only non-good attackers. The
 * second allows any attacker but needs at least one good one. Each fully covered choice is
 * confirmed by stepping a public world cursor. A confirmed pass adds yes/no false or true to the
 * result.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.publicmodel.LethalDeclaration;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicLethalPolicy;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicNightInputs;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;

/** Inputs for Coroner's public lethal-source search. */
public record PublicNightDomainInputs(
    PublicNightInputs night,
    PublicWorldQuery.Inputs world,
    PublicLethalPolicy.Grants grants)
    implements DomainInputs {

  @Override
  public ExactWork<List<InformationValue>> beginEnumeration() {
    // With no victims there is nothing to explain, so the answer is a single "no".
    if (night.victims().isEmpty()) {
      return ExactWork.completed(List.of(InformationValue.yesNo(false)));
    }
    if (world.content().publicLethalDeclarations().isEmpty()) {
      throw new IllegalStateException(
          "Coroner requires public lethal policies in this content catalog");
    }
    return new Search();
  }

  private final class Search implements ExactWork<List<InformationValue>> {
    private record Contribution(
        UUID source,
        RoleDefinition initialRole,
        RoleDefinition attackingRole,
        PublicLethalPolicy.Contribution effect,
        UUID retiredSource) {
      /**
       * Two contributions conflict only within the same role round. That happens when either's
       * source is the other's retired source. It also happens when they share a source and either
       * claim different initial roles or spend the same budget key.
       */
      boolean competesWith(final Contribution other) {
        if (effect.roleRound() != other.effect.roleRound()) {
          return false;
        }
        if (source.equals(other.retiredSource) || other.source.equals(retiredSource)) {
          return true;
        }
        return source.equals(other.source)
            && (!initialRole.id().equals(other.initialRole.id())
                || effect.budgetKey().equals(other.effect.budgetKey()));
      }
    }

    /**
     * One search level: victims still unexplained, contributions chosen so far, and the untried
     * contributions that kill the first remaining victim.
     */
    private record Frame(
        Set<UUID> remaining,
        List<Contribution> chosen,
        Iterator<Contribution> options) {}

    private final List<RoleDefinition> roles;
    private final Map<UUID, List<Contribution>> byVictim = new LinkedHashMap<>();
    private final ArrayDeque<Frame> stack = new ArrayDeque<>();
    private final List<InformationValue> result = new ArrayList<>();
    /**
     * Gathering cursors. Pending policy contributions are drained first, then the current role's
     * abilities, then its grants, then the next role.
     */
    private Iterator<PublicLethalPolicy.Contribution> policyOptions = List.<PublicLethalPolicy.Contribution>of().iterator();
    private Iterator<String> abilities = List.<String>of().iterator();
    private Iterator<PublicLethalPolicy.GrantedAttack> grantsForRole = List.<PublicLethalPolicy.GrantedAttack>of().iterator();
    private RoleDefinition role;
    private RoleDefinition attackingRole;
    private UUID retiredSource;
    /**
     * Gathering position: the seat index into night.seats() and the next index into roles.
     */
    private int seat;
    private int roleIndex;
    private boolean contributionsReady;
    /**
     * False during the first pass, which forbids good attackers. True during the second, which
     * requires at least one.
     */
    private boolean requireGood;
    private boolean complete;
    private boolean cancelled;
    /**
     * Non-null while a fully covered choice is being checked. Further DFS steps wait until this
     * cursor finishes.
     */
    private PublicWorldQuery.Cursor legalWorld;

    private Search() {
      // Roles are sorted by id so gathering and search order are deterministic.
      this.roles = world.configuration().possibleRoleIds().stream()
          .sorted().map(world.content()::role).toList();
    }

    @Override
    public boolean advance(final ResolutionWorkBudget budget) {
      if (cancelled) {
        throw new IllegalStateException("Cancelled public lethal search");
      }
      // Each loop turn costs one budget unit and performs one step of whichever phase is active.
      while (!complete && budget.trySpend()) {
        if (!contributionsReady) {
          gather();
        } else if (legalWorld != null) {
          checkWorld();
        } else if (stack.isEmpty()) {
          finishSide(false);
        } else {
          visit();
        }
      }
      return complete;
    }

    @Override
    public List<InformationValue> completedValue() {
      if (!complete) {
        throw new IllegalStateException("Public lethal search is incomplete");
      }
      return List.copyOf(result);
    }

    @Override
    public void cancel() {
      // State is dropped here, and any later advance call throws.
      cancelled = true;
      byVictim.clear();
      stack.clear();
      legalWorld = null;
    }

    /** Collects one contribution, ability, grant or role per step, seat by seat. */
    private void gather() {
      if (seat == night.seats().size()) {
        contributionsReady = true;
        initializeSide();
        return;
      }
      final UUID source = night.seats().get(seat);
      // Every contribution is indexed under each of its victims, so the search can look up the
      // candidates for one victim directly.
      if (policyOptions.hasNext()) {
        final PublicLethalPolicy.Contribution effect = policyOptions.next();
        final Contribution contribution =
            new Contribution(source, role, attackingRole, effect, retiredSource);
        for (final var victim : effect.victims()) {
          byVictim.computeIfAbsent(victim, ignored -> new ArrayList<>()).add(contribution);
        }
        return;
      }
      if (abilities.hasNext()) {
        final String ability = abilities.next();
        final LethalDeclaration declaration = world.content().publicLethalDeclarations().get(ability);
        // Only abilities with a declared public policy can be lethal; other abilities are consumed
        // without effect.
        if (declaration != null && declaration.policy() != null) {
          attackingRole = role;
          retiredSource = null;
          policyOptions = declaration.policy().contributions(night, source).iterator();
        }
        return;
      }
      if (grantsForRole.hasNext()) {
        final PublicLethalPolicy.GrantedAttack grant = grantsForRole.next();
        attackingRole = grant.attackingRole();
        retiredSource = grant.retiredSource();
        // Granted attacks keep the grant's attacking role and retired source, and their
        // prerequisites are attached to every contribution.
        policyOptions = grant.policy().contributions(night, source)
            .map(effect -> effect.requiring(grant.prerequisites())).iterator();
        return;
      }
      if (roleIndex < roles.size()) {
        role = roles.get(roleIndex++);
        abilities = role.abilityIds().iterator();
        grantsForRole = grants.attacks(night, source, role).iterator();
        return;
      }
      // All roles for this seat are done, so role iteration restarts for the next seat.
      seat++;
      roleIndex = 0;
    }

    private void initializeSide() {
      stack.clear();
      // Victims are kept in seat order, and each frame branches only on its first remaining
      // victim. This way each covering set is reached in one order rather than in every
      // permutation.
      final LinkedHashSet<UUID> victims = new LinkedHashSet<>(night.seats().stream()
          .filter(night.victims()::contains).toList());
      addFrame(victims, List.of());
    }

    private void addFrame(final Set<UUID> remaining, final List<Contribution> chosen) {
      final UUID first = remaining.iterator().next();
      stack.addFirst(new Frame(
          remaining, chosen, byVictim.getOrDefault(first, List.of()).iterator()));
    }

    private void visit() {
      final Frame frame = stack.getFirst();
      if (!frame.options().hasNext()) {
        stack.removeFirst();
        return;
      }
      final Contribution contribution = frame.options().next();
      // In the first pass good attackers are skipped outright. A contribution is taken only if it
      // conflicts with nothing already chosen.
      if ((requireGood || contribution.attackingRole().team() != Team.GOOD)
          && frame.chosen().stream().noneMatch(contribution::competesWith)) {
        final LinkedHashSet<UUID> remaining = new LinkedHashSet<>(frame.remaining());
        remaining.removeAll(contribution.effect().victims());
        final ArrayList<Contribution> chosen = new ArrayList<>(frame.chosen());
        chosen.add(contribution);
        if (remaining.isEmpty()) {
          // All victims are covered; legal may return null, which leaves the DFS to continue on
          // the next step.
          legalWorld = legal(chosen);
        } else {
          addFrame(remaining, chosen);
        }
      }
    }

    private void checkWorld() {
      // step() returning false means the cursor needs more steps.
      if (!legalWorld.step()) {
        return;
      }
      final boolean possible = legalWorld.possible();
      legalWorld = null;
      if (possible) {
        finishSide(true);
      }
    }

    /**
     * A found world records the pass's answer. The first pass then restarts the search as the
     * second pass, and the second pass ends the whole search.
     */
    private void finishSide(final boolean found) {
      if (found) {
        result.add(InformationValue.yesNo(requireGood));
      }
      if (requireGood) {
        complete = true;
        stack.clear();
      } else {
        requireGood = true;
        initializeSide();
      }
    }

    private PublicWorldQuery.Cursor legal(final List<Contribution> chosen) {
      // Second-pass covers with no good attacker are rejected without querying the world.
      if (requireGood
          && chosen.stream().noneMatch(candidate ->
              candidate.attackingRole().team() == Team.GOOD)) {
        return null;
      }
      final PublicWorldQuery query = new PublicWorldQuery(world);
      for (final Contribution contribution : chosen) {
        final PublicLethalPolicy.Contribution effect = contribution.effect();
        // Each source must have held the contribution's initial role before the night of its role
        // round.
        query.roleBeforeNight(contribution.source(), effect.roleRound(),
            role -> role.id().equals(contribution.initialRole().id()));
        for (final PublicLethalPolicy.Requirement requirement : effect.requirements()) {
          query.somePlayerBeforeNight(
              requirement.witnesses(), effect.roleRound(), requirement.role());
        }
        // A contribution naming an instigator victim is legal only if some chosen kill by an
        // Instigator-archetype attacker includes that victim.
        if (effect.instigatorVictim() != null && chosen.stream().noneMatch(kill ->
            kill.attackingRole().archetype() == RoleArchetype.INSTIGATOR
                && kill.effect().victims().contains(effect.instigatorVictim()))) {
          return null;
        }
      }
      // In the first pass, every Moonchild choice aimed at a victim requires the actor to be a
      // Moonchild and the target to be non-good.
      if (!requireGood) {
        night.moonchildChoices().forEach((actor, target) -> {
          if (night.victims().contains(target)) {
            query.roleBeforeNight(actor,
                role -> role.abilityIds().contains("moonchild_choice"));
            query.roleBeforeNight(target, role -> role.team() != Team.GOOD);
          }
        });
      }
      return query.begin();
    }
  }
}
