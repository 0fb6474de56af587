/*
 * Keeps a map from reservation keys to absent Good Villager role ids, plus a revision counter that
 * rises whenever that map gains entries. There are two ways to fill it. `reserve` and
 * `reserveSafeClaims` pick a role and store it at once. `prepare`/`prepareSafeClaims` only build
 * `ReservationPlan`s, and `commitAll` stores them only if no reservation was added since they were
 * built. Every new pick comes from the session's possible roles sorted by id, and excludes roles
 * in the roster and roles already reserved. The static `feasible` check runs against a roster
 * configuration alone, with no reservations.
 */
package net.dornerex.veiled.game.content.role.transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraintContext;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraints;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

public final class AbsentGoodRoleReservations {

    /**
     * A selected reservation that is not yet committed, tied to the reservation revision it was chosen against.
     */
    public record ReservationPlan(String key, RoleDefinition role, long revision) {
    }

    /**
     * Selects an absent Good Villager identity for the key without changing the reservations. The existing
     * reservation is reused if present; the selection is stored only by {@link #commitAll(List)}.
     */
    public ReservationPlan prepare(String key, RoleDefinition owner, GameRandom random) {
        // An existing reservation is returned with the current revision, so the plan stays current
        // and committing it changes nothing.
        if (reservations.containsKey(key)) {
            return new ReservationPlan(key, session.content().role(reservations.get(key)), revision);
        }
        // Appearance constraints apply here because this identity will be shown as the owner's
        // role.
        List<RoleDefinition> eligible = eligibleRoles(owner, true);
        if (eligible.isEmpty()) {
            throw new RoleAcquisitionService.AcquisitionRejected("APPARENT_IDENTITY_UNAVAILABLE");
        }
        // The plan remembers the revision seen now. Any `reserve` or `commitAll` that adds keys
        // before this plan is committed makes it stale.
        return new ReservationPlan(key, random.choose(eligible), revision);
    }

    public boolean current(ReservationPlan plan) {
        // A plan is current when no revision step happened since it was made, and its key is
        // either still free or already holds the same role. For example, a plan made at revision 3
        // fails once a `reserve` call moves the revision to 4.
        return plan.revision() == revision && (!reservations.containsKey(plan.key())
                || reservations.get(plan.key()).equals(plan.role().id()));
    }

    public void commit(ReservationPlan plan) {
        commitAll(List.of(plan));
    }

    /**
     * Stores every plan under a single new revision. Fails without changes if any plan is no longer current.
     */
    public void commitAll(List<ReservationPlan> plans) {
        // All plans are checked before anything is written, so one stale plan leaves every
        // reservation untouched.
        if (plans.stream().anyMatch(plan -> !current(plan))) {
            throw new IllegalStateException("Absent identity reservation changed");
        }
        // If every key is already reserved, `current` has just confirmed they hold the planned
        // roles. Nothing changes, and the revision stays put, so other outstanding plans remain
        // valid.
        if (plans.stream().allMatch(plan -> reservations.containsKey(plan.key()))) return;
        // The next revision is computed before any `put`, so an overflow throws while the map is
        // still unchanged.
        long next = Math.incrementExact(revision);
        for (ReservationPlan plan : plans) reservations.put(plan.key(), plan.role().id());
        revision = next;
    }

    /**
     * Previews both safe claims. Already reserved claims keep their role; missing claims are chosen from absent
     * Good Villagers not used by other reservations or the given appearance.
     */
    public List<ReservationPlan> prepareSafeClaims(GameRandom random, ReservationPlan appearance) {
        // The seed set holds every reserved role plus the role of the pending appearance plan.
        // This keeps a claim from repeating an identity that will be committed alongside it.
        HashSet<String> used = new HashSet<>(reservations.values());
        if (appearance != null) used.add(appearance.role().id());
        ArrayList<ReservationPlan> result = new ArrayList<>();
        // There are exactly two safe-claim keys: `safe_claim:0` and `safe_claim:1`.
        for (int index = 0; index < 2; index++) {
            String key = "safe_claim:" + index;
            RoleDefinition role = reservations.containsKey(key)
                    ? session.content().role(reservations.get(key)) : null;
            if (role == null) {
                // Unlike `eligibleRoles`, this path applies no `canAppearAs` check. Claims are not
                // shown as the owner's identity.
                List<RoleDefinition> eligible = session.possibleRoleIds().stream().sorted()
                        .map(session.content()::role).filter(candidate -> candidate.team() == Team.GOOD
                                && candidate.archetype() == RoleArchetype.VILLAGER)
                        .filter(candidate -> !session.roster().containsRole(candidate.id())
                                && !used.contains(candidate.id())).toList();
                if (eligible.isEmpty()) throw new RoleAcquisitionService.AcquisitionRejected("SAFE_CLAIMS_UNAVAILABLE");
                role = random.choose(eligible);
            }
            // Marking the role as used before the next index keeps the two claims different.
            used.add(role.id());
            // Every plan carries the revision read now. Commit them with the appearance plan in
            // one `commitAll` so they stay valid together.
            result.add(new ReservationPlan(key, role, revision));
        }
        return List.copyOf(result);
    }

    public List<String> existingSafeClaims() {
        // Returns zero to two role ids in index order and skips keys never reserved.
        return IntStream.range(0, 2).mapToObj(index -> reservations.get("safe_claim:" + index))
                .filter(Objects::nonNull).toList();
    }

    /**
     * `reservations` maps a key such as `safe_claim:0` to a role id. `revision` starts at 0 and
     * only grows.
     */
    private final GameSession session; private final Map<String, String> reservations = new HashMap<>(); private long revision;

    public AbsentGoodRoleReservations(GameSession session) { this.session = session; }

    /**
     * The public form always applies the owner's appearance constraints.
     */
    public RoleDefinition reserve(String key, RoleDefinition owner) {
        return reserve(key, owner, true);
    }

    /**
     * Stores the choice immediately, unlike `prepare`. It draws from the session's
     * `SETUP_INFORMATION` random domain instead of a caller-given source.
     */
    private RoleDefinition reserve(String key, RoleDefinition owner, boolean appearance) {
        if (reservations.containsKey(key)) return session.content().role(reservations.get(key));
        List<RoleDefinition> eligible = eligibleRoles(owner, appearance);
        if (eligible.isEmpty()) throw new IllegalStateException("No unreserved absent Good Villager identity for " + key);
        RoleDefinition role = session.random(RandomDomain.SETUP_INFORMATION).choose(eligible);
        reservations.put(key, role.id());
        // Outstanding plans become stale.
        revision = Math.incrementExact(revision);
        return role;
    }

    /**
     * Absent, unreserved Good Villagers; appearance constraints for the owner apply only when the role is to be
     * shown as the owner's identity.
     */
    private List<RoleDefinition> eligibleRoles(RoleDefinition owner, boolean appearance) {
        // One constraint context serves every candidate in this call.
        RoleSetupConstraintContext context = new RoleSetupConstraintContext(owner, session.rosterConfiguration(),
                session.roster(), session.content());
        // Sorting ids fixes the candidate order, so the random draw does not depend on how
        // `possibleRoleIds` iterates.
        return session.possibleRoleIds().stream().sorted().map(session.content()::role)
                .filter(role -> role.team() == Team.GOOD && role.archetype() == RoleArchetype.VILLAGER)
                .filter(role -> !session.roster().containsRole(role.id())
                        && !reservations.containsValue(role.id()))
                .filter(role -> !appearance || RoleSetupConstraints.canAppearAs(context, role)).toList();
    }

    public List<String> reserveSafeClaims(int count, RoleDefinition instigator) {
        // Reserves `safe_claim:0` up to `safe_claim:count-1` without appearance constraints.
        // Existing keys are reused, and each new key raises the revision once.
        return IntStream.range(0, count).mapToObj(index -> reserve("safe_claim:" + index, instigator, false).id()).toList();
    }

    /**
     * Checks that every drunk or mummer can be paired with a distinct absent Good Villager it may appear as, with
     * two more absent Good Villagers available when an Instigator is in the roster.
     */
    public static boolean feasible(RosterConfiguration configuration, RoleRoster roster,
            ContentCatalog content) {
        List<RoleDefinition> appearances = roster.selectedRoles().stream()
                .filter(role -> role.id().equals("drunk") || role.id().equals("mummer")).toList();
        // Reservations are not consulted here; only the roster rules out roles.
        List<RoleDefinition> absent = configuration.possibleRoleIds().stream().map(content::role)
                .filter(role -> role.team() == Team.GOOD && role.archetype() == RoleArchetype.VILLAGER)
                .filter(role -> !roster.containsRole(role.id())).toList();
        // Two extra absent roles are needed only when some selected role has the Instigator
        // archetype.
        int claims = roster.selectedRoles().stream()
                .anyMatch(role -> role.archetype() == RoleArchetype.INSTIGATOR) ? 2 : 0;
        // The count test is a cheap early exit. For example, one drunk plus an Instigator needs at
        // least 3 absent roles. With 4, matching uses one role for the drunk and leaves 3, enough
        // for the two unconstrained claims.
        return absent.size() >= appearances.size() + claims && matchAppearances(configuration, roster, content,
                appearances, absent, 0, new HashSet<>());
    }

    private static boolean matchAppearances(RosterConfiguration configuration, RoleRoster roster,
            ContentCatalog content, List<RoleDefinition> owners, List<RoleDefinition> absent, int index,
            Set<String> used) {
        // Every owner got a distinct allowed role.
        if (index == owners.size()) return true;
        RoleSetupConstraintContext context = new RoleSetupConstraintContext(owners.get(index),
                configuration, roster, content);
        for (RoleDefinition role : absent) {
            // A role is skipped if an earlier owner took it or this owner may not appear as it.
            if (used.contains(role.id()) || !RoleSetupConstraints.canAppearAs(context, role)) continue;
            used.add(role.id());
            if (matchAppearances(configuration, roster, content, owners, absent, index + 1, used)) return true;
            // Undoes the tentative pick so the next candidate is tried from the same state.
            used.remove(role.id());
        }
        return false;
    }
}
