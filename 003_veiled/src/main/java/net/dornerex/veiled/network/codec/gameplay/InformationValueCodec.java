/*
 * Serializes an InformationValue as its InformationValueType followed by a payload specific to
 * that type. Strings, UUIDs, lists and optionals go through BoundedCodecPrimitives, and subjects
 * go through InformationSubjectCodec. write and read mirror each other field by field. The
 * RECEIVED_INFORMATION case wraps one further value encoded through this same CODEC, and both
 * directions stop that recursion at one level.
 */
package net.dornerex.veiled.network.codec.gameplay;

import java.util.List;
import java.util.function.Function;

import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.delivery.ReceivedInformationValue;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireMark;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireMarkType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codec for information value.
 */
public final class InformationValueCodec {

    /** Codec for information value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, InformationValue> CODEC = StreamCodec.of(
            InformationValueCodec::write,
            buffer -> read(buffer, true));

    private InformationValueCodec() {}

    /**
     * Shared list reader for decoding; it only supplies the error-message prefix that
     * BoundedCodecPrimitives.readList uses for this codec.
     */
    private static <T> List<T> list(RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> reader) {
        return BoundedCodecPrimitives.readList(buffer, reader, "Invalid information list size: ");
    }

    private static void write(RegistryFriendlyByteBuf buffer, InformationValue value) {
        buffer.writeEnum(value.type());
        // This switch statement over an enum is not checked for exhaustiveness, so a new
        // InformationValueType would compile here and write only the enum, while the switch
        // expression in read forces a new case.
        switch (value.type()) {
            case BOOLEAN -> buffer.writeBoolean(value.booleanValue());
            case INTEGER -> buffer.writeVarInt(value.integerValue());
            case TEXT -> BoundedCodecPrimitives.string(buffer, value.textValue());
            // These three types share one string payload taken from roleId(); read tells them
            // apart only by the enum already written, and passes the string to role, team or
            // archetype.
            case ROLE, TEAM, ARCHETYPE -> BoundedCodecPrimitives.string(buffer, value.roleId());
            case PLAYER -> BoundedCodecPrimitives.uuid(buffer, value.player());
            case PLAYERS -> BoundedCodecPrimitives.list(buffer, value.players(), BoundedCodecPrimitives::uuid);
            case ROLES -> BoundedCodecPrimitives.list(buffer, value.roleIds(), BoundedCodecPrimitives::string);
            case PLAYER_ROLE_PAIRS -> BoundedCodecPrimitives.list(buffer, value.playerRoles(), (out, pair) -> {
                BoundedCodecPrimitives.uuid(out, pair.player());
                BoundedCodecPrimitives.string(out, pair.roleId());
            });
            case CANDIDATE_ROLE -> {
                // The boolean flag is written first. When it is true nothing else follows;
                // otherwise the candidate player list and the role id follow, matching the noMatch
                // branch in read.
                buffer.writeBoolean(value.candidateRole().noMatchingRegistration());
                if (!value.candidateRole().noMatchingRegistration()) {
                    BoundedCodecPrimitives.list(buffer, value.candidateRole().players(),
                            BoundedCodecPrimitives::uuid);
                    BoundedCodecPrimitives.string(buffer, value.candidateRole().roleId());
                }
            }
            // Each entry is written as player, roleId, team, archetype, alive flag, then its
            // marks. Each mark is its GrimoireMarkType plus an optional detail id, and read must
            // consume them in exactly this order.
            case GRIMOIRE -> BoundedCodecPrimitives.list(buffer, value.grimoire(), (out, entry) -> {
                BoundedCodecPrimitives.uuid(out, entry.player());
                BoundedCodecPrimitives.string(out, entry.roleId());
                BoundedCodecPrimitives.string(out, entry.team());
                BoundedCodecPrimitives.string(out, entry.archetype());
                out.writeBoolean(entry.alive());
                BoundedCodecPrimitives.list(out, entry.marks(), (markBuffer, mark) -> {
                    markBuffer.writeEnum(mark.type());
                    BoundedCodecPrimitives.optional(markBuffer, mark.detailId(),
                            BoundedCodecPrimitives::string);
                });
            });
            case RECEIVED_INFORMATION -> {
                ReceivedInformationValue received = value.receivedInformation();
                // Without this check the next line would fail with a NullPointerException; this
                // gives a descriptive IllegalArgumentException instead.
                if (received == null) throw new IllegalArgumentException("Missing received information payload");
                BoundedCodecPrimitives.uuid(buffer, received.recipient());
                buffer.writeEnum(received.originalType());
                InformationSubjectCodec.CODEC.encode(buffer, received.originalSubject());
                // Refusing a nested RECEIVED_INFORMATION keeps the encoding to one level. This
                // matches read, which decodes the inner value with allowReceiver set to false and
                // rejects it anyway.
                if (received.deliveredValue().type() == InformationValueType.RECEIVED_INFORMATION)
                    throw new IllegalArgumentException("Nested received information is not supported");
                CODEC.encode(buffer, received.deliveredValue());
                BoundedCodecPrimitives.string(buffer, received.sourceId());
            }
        }
    }

    /**
     * allowReceiver is true only for the top-level call from CODEC and false for the value inside
     * a received-information payload, so nesting depth is capped at one and a crafted packet
     * cannot make decoding recurse further.
     */
    private static InformationValue read(RegistryFriendlyByteBuf buffer, boolean allowReceiver) {
        InformationValueType type = buffer.readEnum(InformationValueType.class);
        if (!allowReceiver && type == InformationValueType.RECEIVED_INFORMATION)
            throw new IllegalArgumentException("Nested received information is not supported");
        return switch (type) {
            case BOOLEAN -> InformationValue.yesNo(buffer.readBoolean());
            case INTEGER -> InformationValue.integer(buffer.readVarInt());
            case TEXT -> InformationValue.text(BoundedCodecPrimitives.string(buffer));
            case ROLE -> InformationValue.role(BoundedCodecPrimitives.string(buffer));
            case TEAM -> InformationValue.team(BoundedCodecPrimitives.string(buffer));
            case ARCHETYPE -> InformationValue.archetype(BoundedCodecPrimitives.string(buffer));
            case PLAYER -> InformationValue.player(BoundedCodecPrimitives.uuid(buffer));
            case PLAYERS -> InformationValue.players(list(buffer, BoundedCodecPrimitives::uuid));
            case ROLES -> InformationValue.roles(list(buffer, BoundedCodecPrimitives::string));
            case PLAYER_ROLE_PAIRS -> InformationValue.playerRoles(list(buffer,
                    input -> new PlayerRoleValue(BoundedCodecPrimitives.uuid(input),
                            BoundedCodecPrimitives.string(input))));
            case CANDIDATE_ROLE -> {
                boolean noMatch = buffer.readBoolean();
                yield noMatch ? InformationValue.candidateNoMatch() : InformationValue.candidateRole(
                        list(buffer, BoundedCodecPrimitives::uuid),
                        BoundedCodecPrimitives.string(buffer));
            }
            // Java evaluates constructor arguments left to right, so the order of these nested
            // reads is the wire order; reordering the arguments to GrimoireEntry or GrimoireMark
            // would misread the buffer.
            case GRIMOIRE -> InformationValue.grimoire(list(buffer, input -> new GrimoireEntry(
                    BoundedCodecPrimitives.uuid(input),
                    BoundedCodecPrimitives.string(input),
                    BoundedCodecPrimitives.string(input),
                    BoundedCodecPrimitives.string(input),
                    input.readBoolean(),
                    list(input, markBuffer -> new GrimoireMark(
                            markBuffer.readEnum(GrimoireMarkType.class),
                            BoundedCodecPrimitives.optional(markBuffer, BoundedCodecPrimitives::string))))));
            // The same left-to-right rule applies here: recipient, observation type, subject,
            // inner value, then source id, matching the write sequence.
            case RECEIVED_INFORMATION -> InformationValue.receivedInformation(new ReceivedInformationValue(
                    BoundedCodecPrimitives.uuid(buffer),
                    buffer.readEnum(ObservationType.class),
                    InformationSubjectCodec.CODEC.decode(buffer),
                    read(buffer, false),
                    BoundedCodecPrimitives.string(buffer)));
        };
    }
}
