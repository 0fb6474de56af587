/*
 * Turns the lunatic decisions delivered to a viewer in the session's current round into
 * LunaticDecisionView records, and replaces each decision key with a random UUID handle. One
 * projector is kept per GameSession, and handles stay the same across calls within a round, so the
 * same decision keeps its id on every projection.
 */
package net.dornerex.veiled.network.projection.gameplay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.dornerex.veiled.game.knowledge.information.lunatic.LunaticDecisionKey;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.participant.LunaticDecisionView;

public final class LunaticViewProjector {

    /**
     * The weak keys let a session's projector be collected once the session is no longer
     * referenced. The map is not synchronized.
     */
    private static final Map<GameSession, LunaticViewProjector> MATCHES = new WeakHashMap<>();

    public static LunaticViewProjector forSession(GameSession session) {
        return MATCHES.computeIfAbsent(session, ignored -> new LunaticViewProjector());
    }

    private final Map<UUID, Map<LunaticDecisionKey, UUID>> ids = new HashMap<>();
    private int round = -1;

    public List<LunaticDecisionView> decisionsFor(GameSession session, UUID viewer) {
        // A change of round drops every viewer's handles, so each decision gets a fresh handle per
        // round.
        if (round != session.round()) {
            ids.clear();
            round = session.round();
        }
        // Handles are kept per viewer, so two viewers never share a handle for the same decision.
        Map<LunaticDecisionKey, UUID> handles = ids.computeIfAbsent(viewer, ignored -> new HashMap<>());
        return session.lunaticObservations().deliveredDecisionsFor(viewer, session.round()).stream()
                .map(value -> new LunaticDecisionView(handles.computeIfAbsent(value.key(), ignored -> UUID.randomUUID()),
                        value.key().source().playerId(), value.key().round(), value.revision(), value.apparentAbilityId(),
                        value.actionNameKey(), value.presentationId(), value.state(), value.locked(),
                        value.target() == null ? null : AbilityTargetData.from(value.target()),
                        value.killBadgeTargets()))
                .toList();
    }
}
