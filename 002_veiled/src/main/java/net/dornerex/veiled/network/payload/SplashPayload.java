/*
 * Carries a splash notice under the "splash" type id: title and subtitle keys, an argument, a
 * duration in ticks, a priority, a group and key, the match id and the origin phase. The
 * hand-written codec writes all nine fields in declaration order with no presence flags, so none
 * may be null. The reader rebuilds them in the same order.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SplashPayload(
        String titleKey,
        String subtitleKey,
        String argument,
        long durationTicks,
        UiNoticePriority priority,
        String group,
        String key,
        UUID matchId,
        MatchPhase originPhase
) implements CustomPacketPayload {
    public static final Type<SplashPayload> TYPE = new Type<>(Veiled.id("splash"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SplashPayload> CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeUtf(payload.titleKey());
                        buffer.writeUtf(payload.subtitleKey());
                        buffer.writeUtf(payload.argument());
                        // A varlong keeps short durations small: 60 ticks takes one byte and 200
                        // takes two.
                        buffer.writeVarLong(payload.durationTicks());
                        // Priority is sent by constant name and parsed with valueOf, so renaming a
                        // UiNoticePriority constant breaks decoding but reordering does not.
                        // originPhase below goes by ordinal, where the reverse holds.
                        buffer.writeUtf(payload.priority().name());
                        buffer.writeUtf(payload.group());
                        buffer.writeUtf(payload.key());
                        buffer.writeUUID(payload.matchId());
                        buffer.writeEnum(payload.originPhase());
                    },
                    buffer -> new SplashPayload(
                            buffer.readUtf(),
                            buffer.readUtf(),
                            buffer.readUtf(),
                            buffer.readVarLong(),
                            UiNoticePriority.valueOf(buffer.readUtf()),
                            buffer.readUtf(),
                            buffer.readUtf(),
                            buffer.readUUID(),
                            buffer.readEnum(MatchPhase.class)
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
