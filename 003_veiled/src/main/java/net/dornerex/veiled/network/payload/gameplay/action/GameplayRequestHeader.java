/*
 * Holds a request's nonce and sequence number plus an optional match context (match id, window,
 * round, phase), validating them on construction and encoding the context behind a presence flag
 * so requests outside a match skip it.
 */
package net.dornerex.veiled.network.payload.gameplay.action;

import java.util.UUID;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Sequencing data of a gameplay request with an optional match context. */
public record GameplayRequestHeader(UUID nonce, long sequence, UUID matchId, UUID window, int round, MatchPhase phase) {
    public static final StreamCodec<RegistryFriendlyByteBuf, GameplayRequestHeader> CODEC = StreamCodec.of(
            (buf, header) -> {
                buf.writeUUID(header.nonce());
                buf.writeVarLong(header.sequence());
                // The flag is keyed on matchId alone, which the constructor ties to window and
                // phase; round travels only with the context, so a header built with no match but
                // round 5 decodes with round 0.
                buf.writeBoolean(header.matchId() != null);
                if (header.matchId() != null) {
                    buf.writeUUID(header.matchId());
                    buf.writeUUID(header.window());
                    buf.writeVarInt(header.round());
                    buf.writeEnum(header.phase());
                }
            },
            buf -> {
                UUID nonce = buf.readUUID();
                long sequence = buf.readVarLong();
                // Arguments are evaluated left to right, so the reads follow the write order:
                // match id, window, round, phase.
                return buf.readBoolean()
                        ? new GameplayRequestHeader(nonce, sequence, buf.readUUID(), buf.readUUID(), buf.readVarInt(),
                                buf.readEnum(MatchPhase.class))
                        : new GameplayRequestHeader(nonce, sequence, null, null, 0, null);
            });

    // The match context (match id, window, phase) is either fully present or fully absent.
    public GameplayRequestHeader {
        // Also runs on decode, so a received sequence below 1 or a negative round rejects the
        // packet there.
        if (sequence < 1 || round < 0 || (matchId == null) != (phase == null)
                || (matchId == null) != (window == null)) {
            throw new IllegalArgumentException("Invalid gameplay request context");
        }
    }
}
