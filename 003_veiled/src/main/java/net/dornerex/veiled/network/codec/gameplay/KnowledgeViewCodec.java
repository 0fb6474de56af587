/*
 * Serializes a knowledge view as observation type, subject, information value, source string,
 * round and match phase, reusing the subject and value codecs for the nested parts.
 */
package net.dornerex.veiled.network.codec.gameplay;

import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codec for knowledge views.
 */
public final class KnowledgeViewCodec {
    private KnowledgeViewCodec() {}

    /** Codec for knowledge views. */
    public static final StreamCodec<RegistryFriendlyByteBuf, KnowledgeView> CODEC = StreamCodec.of(
            (buffer, view) -> {
                // The field order here must match the KnowledgeView constructor arguments in the
                // decoder below, which Java evaluates left to right and so reads in the same
                // order.
                buffer.writeEnum(view.type());
                InformationSubjectCodec.CODEC.encode(buffer, view.subject());
                InformationValueCodec.CODEC.encode(buffer, view.value());
                BoundedCodecPrimitives.string(buffer, view.source());
                // round is written as a varint, so a negative round still round-trips but takes
                // five bytes.
                buffer.writeVarInt(view.round());
                buffer.writeEnum(view.phase());
            },
            buffer -> new KnowledgeView(
                    buffer.readEnum(ObservationType.class),
                    InformationSubjectCodec.CODEC.decode(buffer),
                    InformationValueCodec.CODEC.decode(buffer),
                    BoundedCodecPrimitives.string(buffer),
                    buffer.readVarInt(),
                    buffer.readEnum(MatchPhase.class)));
}
