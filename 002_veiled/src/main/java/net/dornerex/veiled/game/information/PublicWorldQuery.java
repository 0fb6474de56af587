/*
 * Checks whether any full seat assignment of roles still fits what one observer publicly knows.
 * Callers chain constraints: role predicates per player, registration predicates keyed by player
 * and alive state, and witnesses that need at least one listed player to match. Role predicates
 * test each player's role after recorded role changes are replayed. possible() turns the
 * constraints into allowed role ids per seat, backtracks over witness choices, and passes each
 * narrowed table to the session's information layer for the final roster check.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.RoleChangeRecord;
import net.dornerex.veiled.game.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleModifierBinding;
import net.dornerex.veiled.game.role.RoleModifierLifePolicy;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.Team;

public final class PublicWorldQuery {

    private final GameSession session;
    private final UUID observer;
    /**
     * Maps each player to a constraint on the base role they were dealt; repeated constraints for
     * one player are ANDed.
     */
    private final Map<UUID, Predicate<RoleDefinition>> roles = new LinkedHashMap<>();
    private record RegistrationSubject(UUID player, boolean alive) {}
    /**
     * Constraints for the same player and alive state are ANDed.
     */
    private final Map<RegistrationSubject, Predicate<RegistrationIdentity>> registrations = new java.util.LinkedHashMap<>();
    private record RoleWitness(List<UUID> players, BiPredicate<UUID, RoleDefinition> predicate) {}
    private final List<RoleWitness> witnesses = new ArrayList<>();

    /**
     * The observer's own role is pinned to the id of its apparent definition, not its actual one.
     */
    public PublicWorldQuery(GameSession session, UUID observer) { this.session = session; this.observer = observer;
        GamePlayer self = session.player(observer); String selfRole = self.role().apparentDefinition().id();
        // If the observer's actual team is BAD, each BAD-team player, the observer included, must
        // hold some BAD role of the same archetype as their actual role; the exact role stays
        // open.
        role(observer, d -> d.id().equals(selfRole)); if (self.role().definition().team() == Team.BAD) for (GamePlayer player : session.playersBySeat()) if (player.role().definition().team() == Team.BAD) { RoleArchetype archetype = player.role().definition().archetype(); role(player.id(), d -> d.team() == Team.BAD && d.archetype() == archetype); } }

    /**
     * The stored predicate receives a candidate base role and tests the role it becomes after
     * replay.
     */
    public PublicWorldQuery role(UUID player, Predicate<RoleDefinition> predicate) { roles.merge(player, current -> predicate.test(currentRole(player, current)), Predicate::and); return this; }

    /**
     * Example: base A with records A→B then B→C yields C; a C→D record logged before A→B is
     * skipped, because each record must start from the role reached so far.
     */
    private RoleDefinition currentRole(UUID player, RoleDefinition base) { return roleAt(player, base, false); }

    // Replays recorded role changes; with beforeNight, changes from this round's night resolution are ignored.
    private RoleDefinition roleAt(UUID player, RoleDefinition base, boolean beforeNight) { RoleDefinition current = base; for (RecordedFact<?> fact : session.ledger().timeline()) if ((!beforeNight || fact.context().round() != session.round() || fact.context().phase() != MatchPhase.NIGHT_RESOLUTION) && fact.value() instanceof RoleChangeRecord change && change.player().equals(player) && change.previousRole().equals(current.id())) current = session.content().role(change.newRole()); return current; }

    /**
     * Skips changes recorded in this round's NIGHT_RESOLUTION phase, so the predicate sees the
     * role held going into the night.
     */
    public PublicWorldQuery roleBeforeNight(UUID player, Predicate<RoleDefinition> predicate) { roles.merge(player, current -> predicate.test(roleAt(player, current, true)), Predicate::and); return this; }

    /**
     * At least one listed player must end up in a role that satisfies the predicate; the list is
     * copied when the witness is added.
     */
    public PublicWorldQuery somePlayer(List<UUID> players, Predicate<RoleDefinition> predicate) { witnesses.add(new RoleWitness(List.copyOf(players), (player, base) -> predicate.test(currentRole(player, base)))); return this; }

    public PublicWorldQuery somePlayerBeforeNight(List<UUID> players, Predicate<RoleDefinition> predicate) { witnesses.add(new RoleWitness(List.copyOf(players), (player, base) -> predicate.test(roleAt(player, base, true)))); return this; }

    /**
     * Some listed player needs a possible registration identity that matches, computed with that
     * player's alive state at check time.
     */
    public PublicWorldQuery someRegistration(List<UUID> players, Predicate<RegistrationIdentity> predicate) { witnesses.add(new RoleWitness(List.copyOf(players), (player, base) -> identities(currentRole(player, base), session.player(player).alive()).stream().anyMatch(predicate))); return this; }

    public PublicWorldQuery registration(UUID player, Predicate<RegistrationIdentity> predicate) {
        return registration(player, session.player(player).alive(), predicate);
    }

    /**
     * Two predicates for one key can each be met by a different identity of the same candidate
     * set.
     */
    public PublicWorldQuery registration(UUID player, boolean alive, Predicate<RegistrationIdentity> predicate) {
        RegistrationSubject subject = new RegistrationSubject(player, alive);
        registrations.merge(subject, predicate, Predicate::and); return this;
    }

    public boolean possible() {
        RosterConfiguration configuration = session.rosterConfiguration();
        // Role ids named in the observer's instigator or snitch safe-claim knowledge are removed
        // from every seat.
        HashSet<String> exactPartnerExclusions = new HashSet<>();
        for (KnowledgeEntry entry : session.player(observer).knowledge().entries()) {
            if (!entry.source().equals("instigator_safe_claims") && !entry.source().equals("snitch_safe_claims")) continue;
            exactPartnerExclusions.addAll(entry.value().roleIds());
        }
        List<RoleDefinition> roles = configuration.possibleRoleIds().stream().map(session.content()::role).toList();
        // Builds one set of role ids per seat, in seat order; a seat with no role constraint
        // starts from every possible role.
        List<Set<String>> allowed = session.playersBySeat().stream().map(player -> {
            Predicate<RoleDefinition> predicate = this.roles.getOrDefault(player.id(), role -> true);
            for (var registration : registrations.entrySet()) {
                // Every registration entry for this player applies, whatever its alive flag.
                if (registration.getKey().player().equals(player.id())) predicate = predicate.and(role -> identities(currentRole(player.id(), role), registration.getKey().alive()).stream().anyMatch(registration.getValue()));
            }
            return roles.stream()
                    .filter(role -> !exactPartnerExclusions.contains(role.id()))
                    .filter(predicate)
                    .map(RoleDefinition::id)
                    .collect(Collectors.toSet());
        }
        ).toList();
        return possibleWithWitnesses(configuration, allowed, 0);
    }

    /**
     * For witness number index, tries each listed player in turn, narrows that seat to roles that
     * meet the witness, and recurses; the roster check runs only once every witness is placed. A
     * later witness may narrow a seat an earlier one already narrowed.
     */
    private boolean possibleWithWitnesses(RosterConfiguration configuration, List<Set<String>> allowed, int index) {
        if (index == witnesses.size()) return session.information().publicWorldPossible(configuration, allowed);
        RoleWitness witness = witnesses.get(index); List<GamePlayer> players = session.playersBySeat();
        for (UUID player : witness.players()) {
            // Throws NoSuchElementException if a witness names a player who has no seat.
            int seat = IntStream.range(0, players.size()).filter(i -> players.get(i).id().equals(player)).findFirst().orElseThrow();
            Set<String> options = allowed.get(seat).stream().filter(role -> witness.predicate().test(player, session.content().role(role))).collect(Collectors.toSet());
            if (options.isEmpty()) continue;
            // Copies the outer list so sibling branches keep the table before narrowing; the inner
            // sets are never mutated.
            ArrayList<Set<String>> candidate = new ArrayList<>(allowed); candidate.set(seat, options);
            if (possibleWithWitnesses(configuration, candidate, index + 1)) return true;
        }
        return false;
    }

    private List<RegistrationIdentity> identities(RoleDefinition definition, boolean alive) {
        // The modifier pool comes from session.possibleRoleIds(), not from the roster
        // configuration that possible() uses.
        List<RoleDefinition> pool = session.possibleRoleIds().stream().map(session.content()::role).toList();
        List<RegistrationIdentity> identities = List.of(new RegistrationIdentity(definition.id(), definition.team(), definition.archetype()));
        for (RoleModifierBinding<RegistrationModifier> binding : definition.registrationModifiers()) {
            // For a dead subject only ALIVE_OR_DEAD bindings apply; for a living one every binding
            // applies.
            if (!alive && binding.lifePolicy() != RoleModifierLifePolicy.ALIVE_OR_DEAD) continue;
            identities = identities.stream().flatMap(identity -> binding.modifier().publicPossibilities(pool, identity).stream()).distinct().toList();
        }
        return identities;
    }
}
