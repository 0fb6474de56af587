/*
 * Describes one sample of the match result reveal: how far along it is, when the title and each
 * entry appear, the total length, the entry count and a hash naming the overlay content, plus the
 * viewer's personal result and the winning team. All offsets and durations are in ticks, and the
 * compact constructor checks that the schedule fits within its duration before the record exists.
 */
package net.dornerex.veiled.network.recap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One authoritative result sample and live reveal schedule. It contains no recap text. */
public record MatchEndPayload(
        UUID room,
        UUID match,
        UUID admission,
        long elapsedTicks,
        long titleOffset,
        long firstEntryOffset,
        long entryGapTicks,
        long durationTicks,
        int entryCount,
        boolean complete,
        String contentHash,
        PersonalResult personal,
        Team winningTeam,
        Purpose purpose) implements CustomPacketPayload {
    public static final Type<MatchEndPayload> TYPE = new Type<>(Veiled.id("match_end_v2"));
    /**
     * Sent by ordinal, so reordering these constants changes what peers decode.
     */
    public enum Purpose { LIVE, RESUME }
    /**
     * Fields go out in record order, longs and ints as variable-length numbers and enums as
     * ordinals; admission is written as a flag, then the UUID only when present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MatchEndPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.room); buffer.writeUUID(payload.match);
                buffer.writeBoolean(payload.admission != null);
                if (payload.admission != null) buffer.writeUUID(payload.admission);
                buffer.writeVarLong(payload.elapsedTicks); buffer.writeVarLong(payload.titleOffset);
                buffer.writeVarLong(payload.firstEntryOffset); buffer.writeVarLong(payload.entryGapTicks);
                buffer.writeVarLong(payload.durationTicks);
                buffer.writeVarInt(payload.entryCount); buffer.writeBoolean(payload.complete);
                buffer.writeUtf(payload.contentHash, 64);
                buffer.writeEnum(payload.personal); buffer.writeEnum(payload.winningTeam); buffer.writeEnum(payload.purpose);
            }, buffer -> new MatchEndPayload(buffer.readUUID(), buffer.readUUID(),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(),
                    buffer.readVarInt(), buffer.readBoolean(),
                    buffer.readUtf(64), buffer.readEnum(PersonalResult.class), buffer.readEnum(Team.class), buffer.readEnum(Purpose.class)));

    public MatchEndPayload {
        Objects.requireNonNull(room); Objects.requireNonNull(match); Objects.requireNonNull(personal);
        Objects.requireNonNull(winningTeam); Objects.requireNonNull(purpose);
        // The schedule must be ordered, with 0 ≤ titleOffset ≤ firstEntryOffset ≤ durationTicks, a
        // non-negative gap and 0 to 32 entries; decoded VarLongs can be negative, so these checks
        // also reject bad wire data.
        if (elapsedTicks < 0 || titleOffset < 0 || firstEntryOffset < titleOffset || entryGapTicks < 0 || durationTicks < firstEntryOffset
                || entryCount < 0 || entryCount > 32 || contentHash == null || !contentHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid match-end sample");
        }
        // With 3 entries, the first at 20 and a gap of 10, last = 20 + 2 × 10 = 40, so
        // durationTicks must be at least 40; with no entries it falls back to titleOffset, which
        // is already bounded. The exact-math calls throw ArithmeticException on overflow instead
        // of wrapping.
        long last = entryCount == 0 ? titleOffset : Math.addExact(firstEntryOffset, Math.multiplyExact(entryCount - 1L, entryGapTicks));
        if (last > durationTicks) throw new IllegalArgumentException("Result reveal exceeds its duration");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
