/*
 * Outcome of a move against boundaries: net delta, legs, contacts and a budget flag; List.copyOf
 * makes both lists immutable and rejects null elements.
 */
package net.dornerex.veiled.position.boundary;

import java.util.List;

public record BoundaryMove(BoundaryVector delta, List<BoundaryVector> legs, List<BoundaryContact> contacts, boolean budgetExhausted) {
	public BoundaryMove {
		legs = List.copyOf(legs);
		contacts = List.copyOf(contacts);
	}
}
