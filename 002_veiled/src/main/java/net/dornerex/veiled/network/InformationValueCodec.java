/*
 * Encodes and decodes the tagged InformationValue union for play packets. write emits the
 * InformationValueType tag first and then only the fields that type carries, while read switches
 * on the same tag and rebuilds the value through InformationValue's factory methods, so the two
 * switches must keep each type's fields in the same order. The private list, optional, string and
 * uuid helpers come as write/read overload pairs and are passed as method references into nested
 * layouts such as grimoire entries and their marks. RECEIVED_INFORMATION recurses through CODEC
 * for its delivered value and hands its subject to InformationSubjectCodec.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.dornerex.veiled.game.information.GrimoireEntry;
import net.dornerex.veiled.game.information.GrimoireMark;
import net.dornerex.veiled.game.information.GrimoireMarkType;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.InformationValueType;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.information.PlayerRoleValue;
import net.dornerex.veiled.game.information.ReceivedInformationValue;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class InformationValueCodec {
    private InformationValueCodec() {
    }

    /**
     * Referenced again from inside write and read for the delivered value of RECEIVED_INFORMATION;
     * that works because the field is only read when a value is encoded or decoded, after class
     * initialisation has set it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InformationValue> CODEC =
            StreamCodec.of(InformationValueCodec::write, InformationValueCodec::read);

    /**
     * Writes the element count as a varint and then each element through the supplied writer. No
     * limit is applied here, so writers must keep lists at or below the 4096 entries the reading
     * overload accepts.
     */
    private static <T> void list(
            RegistryFriendlyByteBuf buffer, List<T> values, BiConsumer<RegistryFriendlyByteBuf, T> write) {
        buffer.writeVarInt(values.size());
        values.forEach(value -> write.accept(buffer, value));
    }

    private static <T> List<T> list(
            RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> read) {
        // The count is checked before it sizes the ArrayList, so a corrupt length fails at once
        // instead of allocating a huge list; a negative varint is rejected too.
        int count = buffer.readVarInt();
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Invalid information list size: " + count);
        }
        List<T> values = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            values.add(read.apply(buffer));
        }
        // The copy is unmodifiable, so decoded values cannot be altered by whoever receives them.
        return List.copyOf(values);
    }

    /**
     * A boolean presence flag comes before the value, and a null value writes only false. The
     * reading overload below returns null for false.
     */
    private static <T> void optional(
            RegistryFriendlyByteBuf buffer, T value, BiConsumer<RegistryFriendlyByteBuf, T> write) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            write.accept(buffer, value);
        }
    }

    private static <T> T optional(RegistryFriendlyByteBuf buffer, Function<RegistryFriendlyByteBuf, T> read) {
        return buffer.readBoolean() ? read.apply(buffer) : null;
    }

    private static void string(RegistryFriendlyByteBuf buffer, String value) {
        buffer.writeUtf(value);
    }

    private static String string(RegistryFriendlyByteBuf buffer) {
        return buffer.readUtf();
    }

    private static void uuid(RegistryFriendlyByteBuf buffer, UUID value) {
        buffer.writeUUID(value);
    }

    private static UUID uuid(RegistryFriendlyByteBuf buffer) {
        return buffer.readUUID();
    }

    private static void write(RegistryFriendlyByteBuf buffer, InformationValue value) {
        // writeEnum sends the constant's ordinal, so reordering InformationValueType constants
        // changes the wire format on both sides.
        buffer.writeEnum(value.type());
        switch (value.type()) {
            case BOOLEAN -> buffer.writeBoolean(value.booleanValue());
            case INTEGER -> buffer.writeVarInt(value.integerValue());
            case TEXT -> string(buffer, value.textValue());
            // These three types all carry their string in roleId(); on read the tag alone decides
            // which factory rebuilds them.
            case ROLE, TEAM, ARCHETYPE -> string(buffer, value.roleId());
            case PLAYER -> uuid(buffer, value.player());
            case PLAYERS -> list(buffer, value.players(), InformationValueCodec::uuid);
            case ROLES -> list(buffer, value.roleIds(), InformationValueCodec::string);
            case PLAYER_ROLE_PAIRS -> list(buffer, value.playerRoles(), (out, pair) -> {
                uuid(out, pair.player());
                string(out, pair.roleId());
            });
            // The flag is true when nothing matched, and then nothing else follows. Otherwise the
            // candidate players are written before the role id, which is the order read uses on
            // the false branch.
            case CANDIDATE_ROLE -> {
                buffer.writeBoolean(value.candidateRole().noMatchingRegistration());
                if (!value.candidateRole().noMatchingRegistration()) {
                    list(buffer, value.candidateRole().players(), InformationValueCodec::uuid);
                    string(buffer, value.candidateRole().roleId());
                }
            }
            // Each entry is laid out as player, role id, team, archetype, alive flag and then its
            // marks, and each mark is its type enum followed by an optional detail id.
            case GRIMOIRE -> list(buffer, value.grimoire(), (out, entry) -> {
                uuid(out, entry.player());
                string(out, entry.roleId());
                string(out, entry.team());
                string(out, entry.archetype());
                out.writeBoolean(entry.alive());
                list(out, entry.marks(), (markBuffer, mark) -> {
                    markBuffer.writeEnum(mark.type());
                    optional(markBuffer, mark.detailId(), InformationValueCodec::string);
                });
            });
            case RECEIVED_INFORMATION -> {
                ReceivedInformationValue received = value.receivedInformation();
                // The tag was already written at this point, so the buffer holds a partial value
                // when this throws.
                if (received == null) {
                    throw new IllegalArgumentException("Missing received information payload");
                }
                uuid(buffer, received.recipient());
                buffer.writeEnum(received.originalType());
                InformationSubjectCodec.CODEC.encode(buffer, received.originalSubject());
                // This keeps recursion to one level: a received value may wrap any other type, but
                // never another received value.
                if (received.deliveredValue().type() == InformationValueType.RECEIVED_INFORMATION) {
                    throw new IllegalArgumentException("Nested received information is not supported");
                }
                CODEC.encode(buffer, received.deliveredValue());
                string(buffer, received.sourceId());
            }
            default -> {
            }
        }
    }

    private static InformationValue read(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readEnum(InformationValueType.class)) {
            case BOOLEAN -> InformationValue.yesNo(buffer.readBoolean());
            case INTEGER -> InformationValue.integer(buffer.readVarInt());
            case TEXT -> InformationValue.text(string(buffer));
            case ROLE -> InformationValue.role(string(buffer));
            case TEAM -> InformationValue.team(string(buffer));
            case ARCHETYPE -> InformationValue.archetype(string(buffer));
            case PLAYER -> InformationValue.player(uuid(buffer));
            case PLAYERS -> InformationValue.players(list(buffer, InformationValueCodec::uuid));
            case ROLES -> InformationValue.roles(list(buffer, InformationValueCodec::string));
            case PLAYER_ROLE_PAIRS -> InformationValue.playerRoles(list(buffer, input ->
                    new PlayerRoleValue(uuid(input), string(input))));
            case CANDIDATE_ROLE -> buffer.readBoolean()
                    ? InformationValue.candidateNoMatch()
                    : InformationValue.candidateRole(list(buffer, InformationValueCodec::uuid), string(buffer));
            // Java evaluates constructor arguments from left to right, so the three string reads
            // fill role id, team and archetype in the order write sent them.
            case GRIMOIRE -> InformationValue.grimoire(list(buffer, input -> new GrimoireEntry(
                    uuid(input), string(input), string(input), string(input), input.readBoolean(),
                    list(input, markBuffer -> new GrimoireMark(
                            markBuffer.readEnum(GrimoireMarkType.class),
                            optional(markBuffer, InformationValueCodec::string))))));
            // The arguments come back in write order: recipient, original observation type,
            // subject, delivered value through CODEC, then source id.
            case RECEIVED_INFORMATION -> InformationValue.receivedInformation(new ReceivedInformationValue(
                    uuid(buffer),
                    buffer.readEnum(ObservationType.class),
                    InformationSubjectCodec.CODEC.decode(buffer),
                    CODEC.decode(buffer),
                    string(buffer)));
        };
    }
}
