/*
 * Builds this round's grimoire badges from a game session, one record per marked player, with a
 * badge id and, when known, the ability instance that caused it. capture walks players in seat
 * order and collects badges from each actor's selected ability targets, collective night
 * decisions, a living hostess's neighbours and adder poison statuses. It then adds adder kills
 * from scheduled lethal effects and this round's deaths, and adds this round's public actions.
 * Finally it drops adder poison badges for players also marked as adder kills and returns an
 * unmodifiable copy. targets expands cartographer selections into the players between the two
 * chosen seats.
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.effect.ScheduledLethalEffect;
import net.dornerex.veiled.game.mechanics.status.StatusInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * sourceAbilityInstanceId is null for badges not tied to one instance: hostess protection, adder
 * kills, public actions and poison applied in an earlier round.
 */
record GrimoireBadgeProjection(UUID player, UUID sourceAbilityInstanceId, String badgeId) {

    static List<GrimoireBadgeProjection> capture(GameSession session) {
        var badges = new ArrayList<GrimoireBadgeProjection>();
        for (GamePlayer actor : session.playersBySeat()) {
            for (AbilityInstance ability : actor.abilities()) {
                // Abilities with no target selected this round produce no badge.
                AbilityTarget target = session.actions().selectedTarget(actor.id(), ability.instanceId());
                if (target == null) {
                    continue;
                }
                // Apparent abilities always badge as "lunatic_kill", on whichever players
                // ApparentRoleProfiles reports; continue keeps them out of the normal badge
                // mapping below.
                if (ability.nature() == AbilityNature.APPARENT) {
                    for (UUID player : ApparentRoleProfiles.killBadgeTargets(
                            session,
                            actor,
                            ability.definition().id(),
                            target
                    )) {
                        badges.add(new GrimoireBadgeProjection(player, ability.instanceId(), "lunatic_kill"));
                    }
                    continue;
                }
                String id = ability.definition().id();
                for (UUID player : targets(session, id, target)) {
                    // Adder poison aimed at an already dead player gets no badge.
                    if (id.equals("adder_poison") && !session.player(player).alive()) {
                        continue;
                    }
                    badges.add(new GrimoireBadgeProjection(
                            player,
                            ability.instanceId(),
                            ActionPresentationRegistry.badgeIdForAbility(id)
                    ));
                }
            }
            // Each collective night decision visible to this actor marks its explicit targets with
            // "kill", keyed by the decision's instance id; decisions without a target are skipped.
            for (var decision : session.collectiveNightActions().viewsFor(actor.id())) {
                if (decision.target() == null) {
                    continue;
                }
                for (UUID player : decision.target().explicitPlayers()) {
                    badges.add(new GrimoireBadgeProjection(player, decision.instanceId(), "kill"));
                }
            }
            // A living hostess marks the previous and next living seats; a lookup that returns the
            // hostess herself is skipped.
            if (actor.alive() && actor.role().definition().id().equals("hostess")) {
                for (GamePlayer neighbour : List.of(
                        session.seats().previousAlive(actor),
                        session.seats().nextAlive(actor)
                )) {
                    if (!neighbour.id().equals(actor.id())) {
                        badges.add(new GrimoireBadgeProjection(neighbour.id(), null, "hostes_protect"));
                    }
                }
            }
            if (actor.alive()) {
                // Adder poison on a living player keeps its source instance only if applied this
                // round, so older poison shows without a source.
                for (StatusInstance status : actor.statuses()) {
                    if (status.definition().id().equals("poisoned")
                            && status.source().abilityId().equals("adder_poison")) {
                        badges.add(new GrimoireBadgeProjection(
                                actor.id(),
                                status.appliedRound() == session.round()
                                        ? status.source().abilityInstanceId()
                                        : null,
                                "adder_poison"
                        ));
                    }
                }
            }
        }
        // Adder lethals due this round or earlier mark a still living target as an adder kill.
        for (ScheduledLethalEffect effect : session.committedEffects().scheduledLethals()) {
            if (effect.source().abilityId().equals("adder_poison")
                    && effect.resolveRound() <= session.round()
                    && session.player(effect.target()).alive()) {
                badges.add(new GrimoireBadgeProjection(effect.target(), null, "adder_kill"));
            }
        }
        // Victims who already died this round from any adder poison source are marked too, since
        // the living checks above no longer apply to them.
        for (DeathRecord death : session.ledger().deathsInRound(session.round())) {
            if (death.sources().stream().anyMatch(source -> source.abilityId().equals("adder_poison"))) {
                badges.add(new GrimoireBadgeProjection(death.victim(), null, "adder_kill"));
            }
        }
        // Only this round's public actions are badged, and only when their presentation is
        // "moonchild_choice" or has a non-blank public sentence key.
        for (PublicActionRecord action : session.ledger().publicActions()) {
            var presentation = ActionPresentationRegistry.forAbility(action.abilityId());
            if (action.round() == session.round()
                    && ("moonchild_choice".equals(presentation.id()) || !presentation.publicSentenceKey().isBlank())) {
                for (UUID player : action.target().explicitPlayers()) {
                    badges.add(new GrimoireBadgeProjection(
                            player,
                            null,
                            ActionPresentationRegistry.badgeIdForAbility(action.abilityId())
                    ));
                }
            }
        }
        // A player marked as an adder kill no longer shows the adder poison badge.
        Set<UUID> killTargets = badges.stream()
                .filter(badge -> badge.badgeId().equals("adder_kill"))
                .map(GrimoireBadgeProjection::player)
                .collect(Collectors.toSet());
        badges.removeIf(badge -> badge.badgeId().equals("adder_poison")
                && killTargets.contains(badge.player()));
        // The returned list is unmodifiable and may hold duplicate badges.
        return List.copyOf(badges);
    }

    // The cartographer's two chosen players bound a clockwise arc; the living players strictly inside it are marked.
    static List<UUID> targets(GameSession session, String abilityId, AbilityTarget target) {
        List<UUID> players = target.explicitPlayers();
        if (!abilityId.equals("cartographer_info")) {
            return players;
        }
        // Fewer or more than two chosen players marks nobody.
        if (players.size() != 2) {
            return List.of();
        }
        UUID first = players.getFirst();
        // Example with seats A to F clockwise, if clockwiseDistance counts seats: first B and last
        // E give distance 3, so C (offset 1) and D (offset 2) are marked if alive, while B (0) and
        // E (3) are not.
        int distance = session.seats().clockwiseDistance(first, players.getLast());
        return session.playersBySeat().stream()
                .filter(player -> player.alive())
                .filter(player -> {
                    int offset = session.seats().clockwiseDistance(first, player.id());
                    return offset > 0 && offset < distance;
                })
                .map(player -> player.id())
                .toList();
    }
}
