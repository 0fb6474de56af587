/*
 * Answers a yes/no question about tonight's deaths by searching for sets of possible killers that
 * could account for every victim, using only public facts. contributions lists each kill a seated
 * player could have made tonight under any role in the roster, and groups supplies the victim
 * subsets. explain runs a backtracking cover over tonight's victims twice: once forbidding
 * good-team roles and once requiring at least one. Each complete cover is checked against a
 * PublicWorldQuery for the observer, and the two results become the allowed answers.
 */
package net.dornerex.veiled.game.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.history.PublicActionRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.RevivalRecord;
import net.dornerex.veiled.game.information.InformationDomain;
import net.dornerex.veiled.game.information.InformationDomains;
import net.dornerex.veiled.game.information.PublicWorldQuery;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;

/** Night-shot explanation search based purely on recorded public facts. */
final class CorePublicNightHistory {
    private CorePublicNightHistory() {
    }

    /**
     * One way a single player, holding the given role, could account for some of tonight's deaths.
     * linkedGood names a player whose role must be good-team for this to hold. When instigatorLink
     * is set, the same cover must also contain an Instigator contribution that killed linkedGood.
     */
    private record Contribution(UUID source, RoleDefinition role, Set<UUID> victims, UUID linkedGood,
                                boolean instigatorLink) {
    }

    /**
     * Explains the current night's deaths only: whether they can be explained without
     * a good-team contribution, and whether they can be explained with at least one.
     */
    static InformationDomain coroner(UUID observer) {
        // Deaths and contributions are rebuilt from the ledger each time candidates are requested.
        return (session, request) -> {
            Set<UUID> deaths = session.ledger().deathsTonight(session.round()).stream()
                    .map(DeathRecord::victim).collect(java.util.stream.Collectors.toSet());
            // With no deaths tonight, "explained without good" is trivially true and "with good"
            // is false, so no search runs.
            if (deaths.isEmpty()) return InformationDomains.booleans(true, false).candidates(session, request);
            List<Contribution> contributions = contributions(session, deaths);
            // Each search gets its own empty chosen list because explain mutates it while
            // backtracking.
            boolean no = explain(session, observer, deaths, contributions, new ArrayList<>(), false);
            boolean yes = explain(session, observer, deaths, contributions, new ArrayList<>(), true);
            return InformationDomains.booleans(no, yes).candidates(session, request);
        };
    }

    /**
     * Takes the first remaining victim and tries each contribution that includes it and whose
     * source is unused. It removes all of that contribution's victims and recurses, popping the
     * contribution on failure. Example: victims {A, B}, X covers {A, B}, Y covers {A}. X alone
     * empties the set; if its world check fails, Y is tried and B needs another source.
     */
    private static boolean explain(GameSession session, UUID observer, Set<UUID> remaining,
                                   List<Contribution> contributions, List<Contribution> chosen,
                                   boolean requireGood) {
        if (remaining.isEmpty()) {
            // In the good-required search, a cover made only of non-good roles is rejected before
            // any world check.
            if (requireGood && chosen.stream().noneMatch(c -> c.role().team() == net.dornerex.veiled.game.role.Team.GOOD))
                return false;
            PublicWorldQuery world = new PublicWorldQuery(session, observer);
            for (Contribution c : chosen) {
                world.role(c.source(), role -> role.id().equals(c.role().id()));
                // A Godfather kill also needs someone who died today outside night resolution to
                // have been a BURDENER.
                if (c.role().abilityIds().contains("godfather_kill"))
                    world.somePlayer(session.ledger().deathsToday(session.round()).stream()
                            .filter(death -> death.phase() != net.dornerex.veiled.game.MatchPhase.NIGHT_RESOLUTION)
                            .map(DeathRecord::victim).toList(), role -> role.archetype()
                            == RoleArchetype.BURDENER);
                if (c.linkedGood() != null) world.role(c.linkedGood(), role ->
                        role.team() == net.dornerex.veiled.game.role.Team.GOOD);
                // Grandmother-style contributions count only if the cover also holds an
                // Instigator-archetype contribution whose victims include the linked player.
                if (c.instigatorLink() && chosen.stream().noneMatch(k -> k.role().archetype() == RoleArchetype.INSTIGATOR && k.victims().contains(c.linkedGood())))
                    return false;
            }
            // In the no-good search only, each Moonchild choice this round outside night
            // resolution whose target died tonight forces the actor to hold that ability and the
            // target to be non-good.
            if (!requireGood) {
                for (RecordedFact<?> fact : session.ledger().timeline()) {
                    if (fact.context().round() == session.round()
                            && fact.context().phase() != net.dornerex.veiled.game.MatchPhase.NIGHT_RESOLUTION
                            && fact.value() instanceof PublicActionRecord action
                            && action.abilityId().equals("moonchild_choice")
                            && action.target() instanceof net.dornerex.veiled.game.ability.AbilityTarget.PlayerTarget target
                            && session.ledger().deathsTonight(session.round()).stream()
                                    .anyMatch(death -> death.victim().equals(target.playerId()))) {
                        world.role(action.actor(),
                                role -> role.abilityIds().contains("moonchild_choice"));
                        world.role(target.playerId(), role -> role.team()
                                != net.dornerex.veiled.game.role.Team.GOOD);
                    }
                }
            }
            // The cover holds only if some role assignment consistent with the observer's public
            // knowledge meets every constraint added above.
            return world.possible();
        }
        // Every cover must contain some contribution holding this victim, so branching on one
        // victim is enough.
        UUID victim = remaining.iterator().next();
        for (Contribution c : contributions) {
            if (!c.victims().contains(victim)) continue;
            if (!requireGood && c.role().team() == net.dornerex.veiled.game.role.Team.GOOD) continue;
            // A player contributes at most once per cover, so no player is assumed to hold two
            // roles.
            if (chosen.stream().anyMatch(p -> p.source().equals(c.source()))) continue;
            chosen.add(c);
            LinkedHashSet<UUID> next = new LinkedHashSet<>(remaining);
            next.removeAll(c.victims());
            if (explain(session, observer, next, contributions, chosen, requireGood)) return true;
            chosen.removeLast();
        }
        return false;
    }

    /**
     * Crosses each seated player with each role id the roster might contain, whatever role they
     * really hold. The role's kill count caps the victim-subset size, and all subsets of size 1 up
     * to that cap are emitted.
     */
    private static List<Contribution> contributions(GameSession session, Set<UUID> deaths) {
        List<Contribution> out = new ArrayList<>();
        for (GamePlayer player : session.playersBySeat()) for (String roleId : session.possibleRoleIds()) {
            RoleDefinition role = session.content().role(roleId);
            List<String> abilities = role.abilityIds();
            int count = 0;
            boolean alive = aliveBeforeNight(session, player.id());
            // Assassin kills are allowed even in round 0; the killers below need round > 0.
            if (alive && abilities.contains("assassin_kill")) count = 1;
            if (alive && session.round() > 0) {
                if (abilities.contains("imp_kill") || abilities.contains("fang_gu_kill")) count = 1;
                if (abilities.contains("shabaloth_kill")) count = 2;
                if (abilities.contains("greater_imp_kill")) count = 2;
                if (abilities.contains("hydra_resolve")) count = 2;
                // Later checks overwrite earlier counts, so a role with several kill abilities
                // takes the last one that matches. Example: po_kill gives 1 in round 1 and 3 in
                // round 2.
                if (abilities.contains("po_kill"))
                    count = session.round() > 1 ? 3 : 1;
                // The Godfather counts only when someone has already died today.
                if (abilities.contains("godfather_kill") && !session.ledger().deathsToday(session.round()).isEmpty()) count = 1;
            }
            // Example: count 2 with deaths {A, B, C} yields {A}, {B}, {C}, {A,B}, {A,C}, {B,C};
            // with one death, only {A}.
            if (count > 0) for (int c = 1; c <= Math.min(count, deaths.size()); ++c)
                groups(player.id(), role, List.copyOf(deaths), c, 0, new LinkedHashSet<>(), out);
            // A Gambler who died tonight may have caused their own death.
            if (alive && deaths.contains(player.id()) && session.round() > 0
                    && abilities.contains("gambler_guess")) out.add(new Contribution(player.id(), role, Set.of(player.id()), null, false));
            // A dead Grandmother yields one contribution per other victim. Each covers only
            // herself and links to that other victim.
            if (alive && deaths.contains(player.id()) && abilities.contains("grandmother_death")) for (UUID v : deaths)
                if (!v.equals(player.id())) out.add(new Contribution(player.id(), role, Set.of(player.id()), v, true));
            // Moonchild contributions ignore liveness and come only from this round's public
            // moonchild_choice actions whose target died tonight.
            if (abilities.contains("moonchild_choice"))
                session.ledger().publicActions().stream()
                        .filter(action -> action.round() == session.round() && action.actor().equals(player.id())
                                && action.abilityId().equals("moonchild_choice"))
                        .filter(action -> action.target()
                                instanceof AbilityTarget.PlayerTarget)
                        .map(action -> ((AbilityTarget.PlayerTarget) action.target()).playerId())
                        .filter(deaths::contains)
                        .forEach(target -> out.add(new Contribution(player.id(), role,
                                Set.of(target), target, false)));
        }
        return out;
    }

    /**
     * Replays the whole timeline so the latest death or revival decides. Facts from this round's
     * NIGHT_RESOLUTION are skipped so tonight's deaths do not count.
     */
    private static boolean aliveBeforeNight(GameSession session, UUID player) {
        boolean alive = true;
        for (RecordedFact<?> fact : session.ledger().timeline()) {
            if (fact.context().round() == session.round()
                    && fact.context().phase() == net.dornerex.veiled.game.MatchPhase.NIGHT_RESOLUTION) continue;
            if (fact.value() instanceof DeathRecord death && death.victim().equals(player)) alive = false;
            if (fact.value()
                    instanceof net.dornerex.veiled.game.history.RevivalRecord revival
                    && revival.target().equals(player)) alive = true;
        }
        return alive;
    }

    /**
     * Depth-first enumeration of size-count combinations in list order from index next; chosen is
     * mutated and restored around each call.
     */
    private static void groups(UUID source, RoleDefinition role, List<UUID> deaths, int count,
                               int next, LinkedHashSet<UUID> chosen, List<Contribution> out) {
        if (chosen.size() == count) {
            // Self-inclusion is rejected for Assassin and Godfather at any size, and for Greater
            // Imp when more than one victim is chosen.
            if (chosen.contains(source) && (role.abilityIds().contains("assassin_kill")
                    || role.abilityIds().contains("godfather_kill")
                    || (role.abilityIds().contains("greater_imp_kill") && chosen.size() > 1))) {
                return;
            }
            // Set.copyOf snapshots the combination because chosen keeps changing.
            out.add(new Contribution(source, role, Set.copyOf(chosen), null, false));
            return;
        }
        // The bound leaves enough later entries to fill the remaining slots. Example: 4 deaths,
        // count 2, chosen empty gives i from 0 to 2.
        for (int i = next; i <= deaths.size() - (count - chosen.size()); ++i) {
            chosen.add(deaths.get(i));
            groups(source, role, deaths, count, i + 1, chosen, out);
            chosen.remove(deaths.get(i));
        }
    }
}
