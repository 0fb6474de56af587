/*
 * Converts participant-specific view records to and from a RegistryFriendlyByteBuf. Each writer is
 * paired with a reader that must consume the same fields in exactly the same order. Two pieces are
 * shared: targetSpec is embedded inside both ability and prompt records, and selected targets go
 * through AbilityTargetCodec.CODEC. Lists and optional values go through BoundedCodecPrimitives.
 * The field order is the wire format, so a change to one side of a pair must be made to the other
 * side as well.
 */
package net.dornerex.veiled.network.codec.gameplay;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeView;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.dornerex.veiled.network.codec.common.RuleConceptCodec;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.BadTeamMemberView;
import net.dornerex.veiled.network.view.gameplay.participant.LunaticDecisionView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** Component codecs for participant-specific session view records. */
final class ParticipantDetailCodec {

	/**
	 * Has no instances; the codec is used only through its static methods.
	 */
	private ParticipantDetailCodec() {
	}

	/**
	 * Every list read in this codec goes through readList with the same "Invalid view list size: "
	 * message prefix, so list read failures are reported uniformly.
	 */
	private static <T> List<T> list(RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> reader) {
		return BoundedCodecPrimitives.readList(buffer, reader, "Invalid view list size: ");
	}

	/**
	 * Writes the fields in this order: kind, minimum, maximum, life requirement, allowSelf, life
	 * view, exclusions, then the optional allowed role ids. The role ids are sorted before
	 * writing, so the same set always produces the same bytes whatever its iteration order; for
	 * example, {"b", "a"} goes out as "a", "b".
	 */
	static void targetSpec(RegistryFriendlyByteBuf buffer, TargetSpec value) {
		buffer.writeEnum(value.kind());
		buffer.writeVarInt(value.minimumPlayers());
		buffer.writeVarInt(value.maximumPlayers());
		buffer.writeEnum(value.life());
		buffer.writeBoolean(value.allowSelf());
		buffer.writeEnum(value.lifeView());
		BoundedCodecPrimitives.list(buffer, value.exclusions(), (out, exclusion) -> {
			BoundedCodecPrimitives.uuid(out, exclusion.player());
			BoundedCodecPrimitives.string(out, exclusion.reasonTranslationKey());
		});
		BoundedCodecPrimitives.optional(buffer, value.allowedRoleIds(), (out, roles) ->
				BoundedCodecPrimitives.list(out, roles.stream().sorted().toList(), BoundedCodecPrimitives::string));
	}

	/**
	 * The constructor arguments are read in the writer's order. Allowed role ids come back through
	 * Set.copyOf, so the sorted wire order is not kept and repeated ids collapse into one entry.
	 */
	static TargetSpec targetSpec(RegistryFriendlyByteBuf buffer) {
		return new TargetSpec(
				buffer.readEnum(TargetInputKind.class),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readEnum(TargetLifeRequirement.class),
				buffer.readBoolean(),
				buffer.readEnum(TargetLifeView.class),
				list(buffer, in -> new TargetExclusion(BoundedCodecPrimitives.uuid(in), BoundedCodecPrimitives.string(in))),
				BoundedCodecPrimitives.optional(buffer, in -> Set.copyOf(list(in, BoundedCodecPrimitives::string)))
		);
	}

	/**
	 * The target spec is written inline in the middle of the record, between usesRemaining and the
	 * optional selected target. The reader must therefore call targetSpec at exactly that
	 * position.
	 */
	static void ability(RegistryFriendlyByteBuf buffer, AbilityView value) {
		BoundedCodecPrimitives.uuid(buffer, value.instanceId());
		BoundedCodecPrimitives.string(buffer, value.id());
		BoundedCodecPrimitives.string(buffer, value.name());
		BoundedCodecPrimitives.string(buffer, value.description());
		BoundedCodecPrimitives.string(buffer, value.presentationId());
		buffer.writeVarInt(value.usesRemaining());
		targetSpec(buffer, value.targetSpec());
		BoundedCodecPrimitives.optional(buffer, value.selectedTarget(), (out, target) -> AbilityTargetCodec.CODEC.encode(out, target));
		buffer.writeEnum(value.choiceRequirement());
		buffer.writeEnum(value.nightDecisionState());
		// These three flags are written as selectionLocked, manual, availableNow. Because they are
		// bare booleans, a reordering on either side would not fail; it would silently swap their
		// meanings.
		buffer.writeBoolean(value.selectionLocked());
		buffer.writeBoolean(value.manual());
		buffer.writeBoolean(value.availableNow());
		buffer.writeVarInt(value.autoPassSecondsRemaining());
		// This is the same RuleConceptCodec as the imported one. Concepts are always the last
		// field of an ability record.
		net.dornerex.veiled.network.codec.common.RuleConceptCodec.write(buffer, value.concepts());
	}

	/**
	 * The round is written as a varint, but the revision is written as a fixed eight-byte long.
	 * The reader must match these widths exactly.
	 */
	static void lunaticDecision(RegistryFriendlyByteBuf buffer, LunaticDecisionView value) {
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.uuid(buffer, value.observationId());
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.uuid(buffer, value.sourcePlayer());
		buffer.writeVarInt(value.round());
		buffer.writeLong(value.revision());
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.string(buffer, value.apparentAbilityId());
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.string(buffer, value.actionNameKey());
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.string(buffer, value.presentationId());
		buffer.writeEnum(value.state());
		buffer.writeBoolean(value.locked());
		// The optional target comes before the kill badge list. The reader depends on this order
		// when it decodes the optional before the list.
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.optional(buffer, value.target(), AbilityTargetCodec.CODEC::encode);
		net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.list(
				buffer,
				value.killBadgeTargets(),
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives::uuid
		);
	}

	/**
	 * The three strings are read as apparentAbilityId, actionNameKey and presentationId. These are
	 * all plain strings, so only their position tells them apart.
	 */
	static LunaticDecisionView lunaticDecision(RegistryFriendlyByteBuf buffer) {
		return new LunaticDecisionView(
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.uuid(buffer),
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.uuid(buffer),
				buffer.readVarInt(),
				buffer.readLong(),
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.string(buffer),
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.string(buffer),
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.string(buffer),
				buffer.readEnum(net.dornerex.veiled.game.mechanics.action.night.NightDecisionState.class),
				buffer.readBoolean(),
				net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives.optional(
						buffer,
						AbilityTargetCodec.CODEC::decode
				),
				list(buffer, net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives::uuid)
		);
	}

	/**
	 * Mirrors the ability writer field by field: instanceId, id, name, description,
	 * presentationId, usesRemaining, targetSpec, optional selected target, choice requirement,
	 * night decision state, the three flags, autoPassSecondsRemaining, then concepts.
	 */
	static AbilityView ability(RegistryFriendlyByteBuf buffer) { return new AbilityView(BoundedCodecPrimitives.uuid(buffer), BoundedCodecPrimitives.string(buffer), BoundedCodecPrimitives.string(buffer), BoundedCodecPrimitives.string(buffer), BoundedCodecPrimitives.string(buffer), buffer.readVarInt(), targetSpec(buffer), BoundedCodecPrimitives.optional(buffer, AbilityTargetCodec.CODEC::decode), buffer.readEnum(ChoiceRequirement.class), buffer.readEnum(NightDecisionState.class), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), RuleConceptCodec.read(buffer)); }

	/**
	 * The four ability fields are each optional. A prompt can therefore carry any mix of them, and
	 * each one is read back separately.
	 */
	static void prompt(RegistryFriendlyByteBuf buffer, PendingPromptView value) {
		BoundedCodecPrimitives.uuid(buffer, value.promptId());
		BoundedCodecPrimitives.uuid(buffer, value.ownerId());
		BoundedCodecPrimitives.optional(buffer, value.abilityId(), BoundedCodecPrimitives::string);
		BoundedCodecPrimitives.optional(buffer, value.abilityName(), BoundedCodecPrimitives::string);
		BoundedCodecPrimitives.optional(buffer, value.abilityDescription(), BoundedCodecPrimitives::string);
		BoundedCodecPrimitives.optional(buffer, value.presentationId(), BoundedCodecPrimitives::string);
		targetSpec(buffer, value.targetSpec());
		buffer.writeEnum(value.visibility());
		buffer.writeEnum(value.choiceRequirement());
		// The timeout is sent as an eight-byte long tick value rather than a varint.
		buffer.writeLong(value.timeoutTick());
		buffer.writeBoolean(value.canAnswer());
		RuleConceptCodec.write(buffer, value.concepts());
	}

	/**
	 * The reader follows the writer's order, including the four optionals in the sequence
	 * abilityId, abilityName, abilityDescription, presentationId.
	 */
	static PendingPromptView prompt(RegistryFriendlyByteBuf buffer) {
		return new PendingPromptView(
				BoundedCodecPrimitives.uuid(buffer),
				BoundedCodecPrimitives.uuid(buffer),
				BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::string),
				BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::string),
				BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::string),
				BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::string),
				targetSpec(buffer),
				buffer.readEnum(PromptVisibility.class),
				buffer.readEnum(ChoiceRequirement.class),
				buffer.readLong(),
				buffer.readBoolean(),
				RuleConceptCodec.read(buffer)
		);
	}

	/**
	 * Writes the player id first, then the archetype enum.
	 */
	static void badTeamMember(RegistryFriendlyByteBuf buffer, BadTeamMemberView value) { BoundedCodecPrimitives.uuid(buffer, value.playerId()); buffer.writeEnum(value.archetype()); }

	/**
	 * Reads the player id, then the archetype, matching the writer.
	 */
	static BadTeamMemberView badTeamMember(RegistryFriendlyByteBuf buffer) { return new BadTeamMemberView(BoundedCodecPrimitives.uuid(buffer), buffer.readEnum(RoleArchetype.class)); }
}
