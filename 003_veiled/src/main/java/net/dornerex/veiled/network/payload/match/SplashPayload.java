/*
 * Sends a UI splash notice made of title and subtitle keys, an argument, a duration in ticks, a
 * priority, group and key strings, the match id and the phase it came from. readSplash and
 * writeSplash must keep the nine fields in the same order.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.state.MatchPhase;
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
    public static final StreamCodec<RegistryFriendlyByteBuf, SplashPayload> CODEC = StreamCodec.of(
            (buffer, value) -> writeSplash(buffer, value),
            buffer -> readSplash(buffer)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static SplashPayload readSplash(RegistryFriendlyByteBuf buffer) {
        return new SplashPayload(
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readVarLong(),
                UiNoticePriority.valueOf(buffer.readUtf()),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUUID(),
                buffer.readEnum(MatchPhase.class)
        );
    }

    private static void writeSplash(RegistryFriendlyByteBuf buffer, SplashPayload payload) {
        buffer.writeUtf(payload.titleKey());
        buffer.writeUtf(payload.subtitleKey());
        buffer.writeUtf(payload.argument());
        buffer.writeVarLong(payload.durationTicks());
        buffer.writeUtf(payload.priority().name());
        buffer.writeUtf(payload.group());
        buffer.writeUtf(payload.key());
        buffer.writeUUID(payload.matchId());
        // Unlike priority, originPhase goes by ordinal through writeEnum, so it depends on the
        // order of MatchPhase's constants.
        buffer.writeEnum(payload.originPhase());
    }
}
