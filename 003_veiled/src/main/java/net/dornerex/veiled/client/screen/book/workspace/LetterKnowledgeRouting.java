/*
 * Routes knowledge entries into letter groups. Named sources go to fixed groups; every other entry
 * goes to INITIAL if it is from the STARTING phase and to DAILY otherwise. The partition method
 * returns an immutable map with a list for every group, possibly empty, holding entries in input
 * order.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;

/** Decides which letter group one received-knowledge entry belongs to. */
final class LetterKnowledgeRouting {
	enum Group {
		INITIAL,
		DAILY,
		TEAM,
		SAFE_CLAIMS,
		PROSECUTOR,
		LUNATIC_IDENTITIES,
		HYDRA_REVEAL
	}

	private LetterKnowledgeRouting() {
	}

	static Group classify(KnowledgeView entry) {
		return switch (entry.source()) {
			case "instigator_safe_claims", "snitch_safe_claims" -> Group.SAFE_CLAIMS;
			case "snitch_identity", "godfather_info" -> Group.TEAM;
			case "prosecutor_target" -> Group.PROSECUTOR;
			case "lunatic_identity" -> Group.LUNATIC_IDENTITIES;
			case "hydra_execution_reveal" -> Group.HYDRA_REVEAL;
			// Any source not listed above is split only by phase.
			default -> entry.phase() == MatchPhase.STARTING ? Group.INITIAL : Group.DAILY;
		};
	}

	static Map<Group, List<KnowledgeView>> partition(List<KnowledgeView> knowledge) {
		Map<Group, List<KnowledgeView>> groups = new EnumMap<>(Group.class);
		for (Group group : Group.values()) {
			groups.put(group, new ArrayList<>());
		}
		for (KnowledgeView entry : knowledge) {
			groups.get(classify(entry)).add(entry);
		}
		// Each list is frozen. Map.copyOf does not keep the EnumMap's enum order, so the order in
		// which groups are iterated is unspecified.
		groups.replaceAll((group, entries) -> List.copyOf(entries));
		return Map.copyOf(groups);
	}
}
