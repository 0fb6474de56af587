/*
 * Reports a match id, a revision and a MatchClientLifecycle state. The id travels as text, the
 * revision as a VarLong and the state as its ordinal in a VarInt.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MatchLifecyclePayload(UUID matchId, long revision, MatchClientLifecycle lifecycle) implements CustomPacketPayload {
    public static final Type<MatchLifecyclePayload> TYPE =
            new Type<>(Veiled.id("match_lifecycle"));
    private static final UUID NO_MATCH = new UUID(0L, 0L);

    public static final StreamCodec<RegistryFriendlyByteBuf, MatchLifecyclePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), MatchLifecyclePayload::matchId,
            ByteBufCodecs.VAR_LONG, MatchLifecyclePayload::revision,
            ByteBufCodecs.VAR_INT.map(value -> MatchClientLifecycle.values()[value], MatchClientLifecycle::ordinal),
            MatchLifecyclePayload::lifecycle,
            MatchLifecyclePayload::new
    );

    /**
     * The codec builds records through this constructor, so decoded payloads get the same checks.
     * A null match id becomes NO_MATCH, which keeps UUID::toString from receiving null, and a
     * negative revision throws.
     */
    public MatchLifecyclePayload {
        matchId = matchId == null ? NO_MATCH : matchId;
        if (revision < 0L) {
            throw new IllegalArgumentException("Lifecycle revision must be nonnegative");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
