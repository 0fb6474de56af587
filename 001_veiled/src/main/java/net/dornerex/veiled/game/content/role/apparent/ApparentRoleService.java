/*
 * Keeps apparent role state for each player who is shown an Instigator role, keyed by that
 * player's id. capture takes a snapshot of the player's real role progress into a new state, and
 * install registers it with the player as their own perceived Instigator. committed then records
 * apparent night choices, beginNight moves scythe routes along, and onDeathsFinalized chooses a
 * new perceived Instigator for a lunatic whose perceived Instigator died. state throws for any id
 * that was never installed.
 */
package net.dornerex.veiled.game.content.role.apparent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments;
import net.dornerex.veiled.game.content.core.roles.state.HostageOrders;
import net.dornerex.veiled.game.content.core.roles.state.ScytheRoute;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.transition.PerceivedTeamPolicy;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.SeatDirection;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

public final class ApparentRoleService {
    private final GameSession session;
    /**
     * One state per player; entries are added only through install.
     */
    private final Map<UUID, ApparentRoleState> states = new HashMap<>();

    public ApparentRoleService(GameSession session) {
        this.session = session;
    }

    /**
     * Throws IllegalStateException instead of returning null, so callers such as the availability
     * checks in ApparentRoleProfiles can read its fields directly.
     */
    public ApparentRoleState state(UUID player) {
        var state = states.get(player);
        if (state == null) {
            throw new IllegalStateException("Missing apparent state for " + player);
        }
        return state;
    }

    /**
     * Installing the same id again replaces the earlier state. refreshTeams runs afterwards so
     * that Accomplices who are already revealed appear in the new state.
     */
    public void install(UUID apparent, ApparentRoleState state) {
        state.perceivedInstigator = apparent;
        state.perceivedTeam.put(apparent, RoleArchetype.INSTIGATOR);
        states.put(apparent, state);
        refreshTeams();
    }

    public void refreshTeams() {
        for (var entry : states.entrySet()) {
            // Accomplices are added only to states whose owner's actual role is lunatic.
            if (!session.selectedRoles().actual(entry.getKey(), "lunatic")) {
                continue;
            }
            for (var player : session.playersBySeat()) {
                if (PerceivedTeamPolicy.isRevealedAccomplice(player)) {
                    // putIfAbsent keeps any archetype already recorded, so the player marked
                    // INSTIGATOR is never downgraded to ACCOMPLICE.
                    entry.getValue().perceivedTeam.putIfAbsent(player.id(), RoleArchetype.ACCOMPLICE);
                }
            }
        }
    }

    /**
     * If a lunatic has no living perceived Accomplice, its dead perceived Instigator stays in
     * place and nobody is told anything.
     */
    public void onDeathsFinalized(List<DeathRecord> deaths) {
        var victims = deaths.stream().map(death -> death.victim()).collect(Collectors.toSet());
        for (var lunatic : session.playersBySeat()) {
            // These checks run before state is read, which throws for a player with no installed
            // state.
            if (lunatic.role() == null
                    || !session.selectedRoles().actual(lunatic.id(), "lunatic")) {
                continue;
            }
            var state = state(lunatic.id());
            if (!victims.contains(state.perceivedInstigator)) {
                continue;
            }
            // The candidates are in seat order, and the successor is drawn from the
            // SETUP_INFORMATION random domain.
            var candidates = session.playersBySeat().stream().filter(GamePlayer::alive)
                    .filter(player -> state.perceivedTeam.get(player.id()) == RoleArchetype.ACCOMPLICE)
                    .toList();
            if (candidates.isEmpty()) {
                continue;
            }
            var successor = session.random(RandomDomain.SETUP_INFORMATION).choose(candidates);
            state.perceivedInstigator = successor.id();
            // Only the successor is remarked; the dead Instigator's entry in perceivedTeam is left
            // as it was.
            state.perceivedTeam.put(successor.id(), RoleArchetype.INSTIGATOR);
            // Every player on the BAD team gets a knowledge entry naming the lunatic's new
            // perceived Instigator, a matching ledger grant and a refreshed view.
            for (var evil : session.playersBySeat()) {
                if (evil.effectiveTeam() != Team.BAD) {
                    continue;
                }
                var entry = new KnowledgeEntry(ObservationType.CUSTOM,
                        InformationSubject.player(lunatic.id()),
                        InformationValue.player(successor.id()),
                        "lunatic_succession", session.round(), session.phase());
                evil.knowledge().add(entry);
                session.ledger().knowledgeGrant(session.factContext(),
                        new KnowledgeGrantRecord(evil.id(), "lunatic_succession", entry));
                session.views().publish(evil.id());
            }
            // The lunatic's own view is published as well, because its state has changed.
            session.views().publish(lunatic.id());
        }
    }

    /**
     * Builds a fresh state from the player's real role. Leadership comes from HostageOrders and
     * the hostage from the first hostage_identity knowledge entry that has a player value.
     * player.role() must not be null.
     */
    public ApparentRoleState capture(GamePlayer player) {
        var state = new ApparentRoleState();
        state.perceivedLeader = HostageOrders.authorized(session, player);
        state.hostage = player.knowledge().entries().stream()
                .filter(entry -> entry.source().equals("hostage_identity"))
                .map(entry -> entry.value().player()).filter(Objects::nonNull).findFirst().orElse(null);
        var role = player.role().definition().id();
        switch (role) {
            case "scythe" -> state.route = player.role().memory().get(CoreMemoryKeys.SCYTHE_ROUTE).orElse(null);
            case "plaguebearer" -> state.plagueStartRound = player.role().memory()
                    .getOrDefault(CoreMemoryKeys.PLAGUE_START_ROUND, 0);
            // Hunter trophies and hitman contracts are read from session memory, not from the
            // role's memory.
            case "hunter" -> state.hunterTrophies = session.memory().getOrDefault(CoreMemoryKeys.HUNTER_TROPHIES, 0);
            case "hitman" -> session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                    .ifPresent(contract -> state.completedContracts.addAll(contract.completedRoleIds()));
            // Po's charge round is read from its po_kill ability memory and is -2 when nothing is
            // stored.
            case "po" -> player.abilities().stream()
                    .filter(ability -> ability.definition().id().equals("po_kill"))
                    .findFirst().ifPresent(ability -> state.poChargeRound =
                    ability.memory().getOrDefault(CoreMemoryKeys.PO_CHARGE_ROUND, -2));
            default -> {
            }
        }
        for (var target : session.playersBySeat()) {
            // Only statuses applied by this player are counted, so infections from another source
            // are not carried over.
            if (role.equals("plaguebearer") && session.statuses().find(target, CoreStatuses.PLAGUE_INFECTED, player.id()).isPresent()) {
                state.infected.add(target.id());
            }
            if (role.equals("devourer") && session.statuses().find(target, CoreStatuses.DEVOURED, player.id()).isPresent()) {
                state.devoured.add(target.id());
            }
            if (role.equals("adder") && target.statuses().stream().anyMatch(status ->
                    status.definition().equals(CoreStatuses.POISONED)
                            && status.source().actor().equals(player.id())
                            && status.source().abilityId().equals("adder_poison"))) {
                // Poisons that already exist are dated to the previous round, while new poisons
                // recorded by committed are dated to the current round.
                state.poisoned.put(target.id(), session.round() - 1);
            }
        }
        return state;
    }

    /**
     * Only SELECTED decisions on APPARENT abilities change state. The casts assume the target kind
     * each ability asks for.
     */
    public void committed(GamePlayer actor, AbilityInstance ability,
                          NightDecisionState state, AbilityTarget target) {
        if (ability.nature() != AbilityNature.APPARENT || state != NightDecisionState.SELECTED) {
            return;
        }
        var memory = state(actor.id());
        switch (ability.definition().id()) {
            // Choosing nobody with po stores the current round, which makes definitions require a
            // three-player pick in the next round; any other choice resets the value to -2.
            case "po_kill" -> memory.poChargeRound =
                    target instanceof AbilityTarget.PlayerListTarget list && list.players().isEmpty() ? session.round() : -2;
            case "scythe_anchor" -> {
                var selected = (AbilityTarget.PlayerDirectionTarget) target;
                memory.route = new ScytheRoute(selected.playerId(), selected.direction());
            }
            case "plaguebearer_infect" -> memory.infected.add(((AbilityTarget.PlayerTarget) target).playerId());
            case "devourer_devour" -> memory.devoured.add(((AbilityTarget.PlayerTarget) target).playerId());
            // Maps the target to the round it was chosen; choosing the same target again
            // overwrites that round.
            case "adder_poison" -> memory.poisoned.put(((AbilityTarget.PlayerTarget) target).playerId(), session.round());
            case "harbinger_mark" -> {
                // harbingerAttack accepts the round after this one for a player who appears to be
                // the harbinger.
                memory.harbingerTarget = ((AbilityTarget.PlayerTarget) target).playerId();
                memory.harbingerRound = session.round();
            }
            default -> {
            }
        }
    }

    /**
     * For a lunatic with a scythe route, moves the cursor to the next living seat in the route's
     * direction each night except in round 0. For example, going clockwise from seat 3 with seat 4
     * dead moves the cursor to seat 5. A step that would land on the lunatic is skipped, so the
     * cursor stays where it was.
     */
    public void beginNight() {
        for (var entry : states.entrySet()) {
            var player = session.player(entry.getKey());
            var state = entry.getValue();
            if (!session.selectedRoles().actual(player.id(), "lunatic")
                    || state.route == null || session.round() == 0) {
                continue;
            }
            var cursor = session.player(state.route.cursor());
            var next = state.route.direction() == SeatDirection.CLOCKWISE
                    ? session.seats().nextAlive(cursor) : session.seats().previousAlive(cursor);
            if (!next.id().equals(player.id())) {
                state.route = new ScytheRoute(next.id(), state.route.direction());
            }
        }
    }

    /**
     * Requires perceived leadership. A player who appears to be the harbinger may attack only in
     * the round right after marking; any other apparent role may attack whenever
     * HarbingerCommitments reports a mark.
     */
    public boolean harbingerAttack(GamePlayer actor) {
        var state = state(actor.id());
        return state.perceivedLeader && (actor.role().apparentDefinition().id().equals("harbinger")
                ? state.harbingerRound == session.round() - 1
                : HarbingerCommitments.attackMark(session).isPresent());
    }
}
