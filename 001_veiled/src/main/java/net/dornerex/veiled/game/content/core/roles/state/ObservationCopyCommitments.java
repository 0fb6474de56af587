/*
 * Copies observations delivered to a player onto each collector whose collection, chosen in the
 * same round, targeted that player. The instance keeps the set of collections already used, so
 * each collection yields at most one copy for the life of this object.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.HashSet;
import java.util.Set;

import net.dornerex.veiled.game.knowledge.information.delivery.InformationProvenance;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.session.state.GameSession;

final class ObservationCopyCommitments {
	private final GameSession session;
	private final Set<SelectedRoleState.Collection> consumed = new HashSet<>();

	ObservationCopyCommitments(GameSession session) {
		this.session = session;
	}

	void copy(Observation observation) {
		// Read before any copy is delivered, so every ObservationCopied fact from this call names
		// the same fact id.
		var delivery = session.ledger().latestFactId();
		// Copies are never copied again, and grimoire views are not copied.
		if (observation.sourceAbilityId().startsWith("collector_copy/")
				|| observation.deliveredValue().type() == InformationValueType.GRIMOIRE) {
			return;
		}
		for (var collection : session.ledger().factValues(SelectedRoleState.Collection.class)) {
			if (collection.selectedRound() == observation.sourceRound()
					&& collection.target().equals(observation.observer())
					&& !consumed.contains(collection)
					&& session.player(collection.source()).alive()) {
				// Marked as consumed first, so later observations to the same target in that round
				// are not copied again through this collection.
				consumed.add(collection);
				// The copy goes to the collector, alive only, with a prefixed source id that the
				// check above uses to stop copies of copies.
				session.information().deliverCopy(new Observation(observation.type(), collection.source(),
						observation.subject(), observation.deliveredValue(), observation.deliveredValue(),
						InformationRecipientPolicy.ALIVE_ONLY, observation.sourceRound(), observation.sourcePhase(),
						"collector_copy/" + observation.sourceAbilityId(), false, InformationProvenance.empty(),
						observation.plausibleValues(), observation.executionId(), observation.generationFactId()));
				session.ledger().causalFact(session.factContext(), new SelectedRoleState.ObservationCopied(
						delivery, collection.source(), observation.observer()));
				session.views().publish(collection.source());
			}
		}
	}
}
