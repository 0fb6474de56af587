/*
 * Encodes a set of rule concepts as a VarInt count followed by each enum constant in its natural,
 * declaration order, and decodes the result into an immutable set.
 */
package net.dornerex.veiled.network.codec.common;

import java.util.EnumSet;
import java.util.Set;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class RuleConceptCodec {

	private RuleConceptCodec() {
	}

	public static void write(RegistryFriendlyByteBuf buffer, Set<RuleConcept> concepts) {
		buffer.writeVarInt(concepts.size());
		concepts.stream().sorted().forEach(buffer::writeEnum);
	}

	public static Set<RuleConcept> read(RegistryFriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		// A set cannot hold more entries than the enum has constants, so a larger count is
		// rejected before any entry is read.
		if (count < 0 || count > RuleConcept.values().length) {
			throw new IllegalArgumentException("Invalid concept count");
		}
		EnumSet<RuleConcept> concepts = EnumSet.noneOf(RuleConcept.class);
		for (int index = 0; index < count; index++) {
			// EnumSet.add returns false for a constant that is already present, which exposes a
			// repeated entry on the wire.
			if (!concepts.add(buffer.readEnum(RuleConcept.class))) {
				throw new IllegalArgumentException("Duplicate rule concept");
			}
		}
		return Set.copyOf(concepts);
	}
}
