/*
 * Picks, for one target player, the lunatic-related entries from the viewer's game view: beliefs
 * drawn from lunatic succession knowledge and lunatic decisions observed this night.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.gameplay.participant.LunaticDecisionView;

final class LunaticDiagramProjection {
    private LunaticDiagramProjection() {
    }

    static List<KnowledgeView> instigatorBeliefsForTarget(PlayerGameView view, UUID target) {
        // put on an existing key replaces the value but keeps its first position, so only the last
        // knowledge per instigator (the first subject player) survives.
        LinkedHashMap<UUID, KnowledgeView> latestByInstigator = new LinkedHashMap<>();
        for (KnowledgeView knowledge : view.knowledge()) {
            if (knowledge.source().equals("lunatic_succession")) {
                latestByInstigator.put(knowledge.subject().players().getFirst(), knowledge);
            }
        }
        // Filtering after deduplication means an instigator whose latest belief names someone else
        // contributes nothing.
        return latestByInstigator.values().stream()
                .filter(knowledge -> target.equals(knowledge.value().player()))
                .toList();
    }

    static List<LunaticDecisionView> choicesForTarget(PlayerGameView view, UUID target) {
        // Outside the two night phases the list is always empty.
        if (view.phase() != MatchPhase.NIGHT_SELECTION && view.phase() != MatchPhase.NIGHT_RESOLUTION) {
            return List.of();
        }
        return view.roleState().observedLunaticDecisions().stream()
                .filter(choice -> choice.round() == view.round())
                .filter(choice -> choice.state() == NightDecisionState.SELECTED)
                .filter(choice -> choice.killBadgeTargets().contains(target))
                .toList();
    }
}
