/*
 * Delivers a Grimoire snapshot to an observer. It carries three UUIDs, a revision, the public
 * match view and an InformationValue that must be of GRIMOIRE type. The writer and the reader
 * handle the fields in declaration order. The view is delegated to
 * PlayerGameViewCodec.PUBLIC_CODEC and the value to InformationValueCodec.CODEC. Decoding
 * constructs the record through the compact constructor, so a decoded payload gets the same checks
 * as one built locally.
 */
package net.dornerex.veiled.network.payload.observer;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.network.codec.gameplay.InformationValueCodec;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ObserverGrimoirePayload(
        UUID roomEpoch,
        UUID observerSessionId,
        UUID requestId,
        long grimoireRevision,
        PublicMatchView publicView,
        InformationValue grimoire)
        implements CustomPacketPayload {

    public static final Type<ObserverGrimoirePayload> TYPE =
            new Type<>(Veiled.id("observer_grimoire_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ObserverGrimoirePayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> {
                        buffer.writeUUID(value.roomEpoch());
                        buffer.writeUUID(value.observerSessionId());
                        buffer.writeUUID(value.requestId());
                        // The revision goes before the two nested encodings. The reader consumes
                        // it as the fourth argument, in the same position.
                        buffer.writeVarLong(value.grimoireRevision());
                        PlayerGameViewCodec.PUBLIC_CODEC.encode(buffer, value.publicView());
                        InformationValueCodec.CODEC.encode(buffer, value.grimoire());
                    },
                    buffer -> new ObserverGrimoirePayload(
                            buffer.readUUID(),
                            buffer.readUUID(),
                            buffer.readUUID(),
                            buffer.readVarLong(),
                            PlayerGameViewCodec.PUBLIC_CODEC.decode(buffer),
                            InformationValueCodec.CODEC.decode(buffer)));

    /**
     * A null UUID or view throws NullPointerException. A negative revision, a null grimoire or a
     * value whose type is not GRIMOIRE throws IllegalArgumentException instead. For example, a
     * revision of 0 with a non-Grimoire value is rejected.
     */
    public ObserverGrimoirePayload {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(observerSessionId);
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(publicView);
        if (grimoireRevision < 0 || grimoire == null
                || grimoire.type() != InformationValueType.GRIMOIRE) {
            throw new IllegalArgumentException("Invalid observer Grimoire");
        }
    }

    @Override
    public Type<ObserverGrimoirePayload> type() {
        return TYPE;
    }
}
