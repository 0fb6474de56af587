/*
 * Reports the outcome of a readiness change: the operation id it answers, the room's current
 * ReadyToken, an outcome status and the resulting ready flag. The writer and reader handle these
 * fields in one fixed order, and the status travels as an explicit byte value.
 */
package net.dornerex.veiled.network.payload.setup.room;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.view.setup.room.ReadyToken;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RoomReadyResultPayload(UUID operationId, ReadyToken current, Status status,
                                     boolean ready) implements CustomPacketPayload {
    public enum Status {ACCEPTED, CONTEXT_CHANGED, NOT_WAITING_PARTICIPANT}

    public static final Type<RoomReadyResultPayload> TYPE =
            new Type<>(Veiled.id("room_ready_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RoomReadyResultPayload> CODEC =
            StreamCodec.of((b, p) -> {
                b.writeUUID(p.operationId());
                // The token goes out as its room epoch, then the waiting cycle, selection, public
                // rules and roster revisions. The reader passes them positionally to ReadyToken,
                // so that constructor's parameter order must match this sequence.
                b.writeUUID(p.current().roomEpoch()); b.writeVarLong(p.current().waitingCycle());
                b.writeVarLong(p.current().selectionRevision());
                b.writeVarLong(p.current().publicRulesRevision());
                b.writeVarLong(p.current().rosterRevision());
                // Explicit byte codes instead of ordinals keep the wire value unchanged if the
                // enum constants are reordered; on read, any byte above 2 fails with
                // IllegalArgumentException.
                b.writeByte(switch (p.status()) {
                    case ACCEPTED -> 0; case CONTEXT_CHANGED -> 1; case NOT_WAITING_PARTICIPANT -> 2;
                });
                b.writeBoolean(p.ready());
            }, b -> {
                var operation = b.readUUID();
                var current = new ReadyToken(b.readUUID(), b.readVarLong(), b.readVarLong(),
                        b.readVarLong(), b.readVarLong());
                Status status = switch (b.readUnsignedByte()) {
                    case 0 -> Status.ACCEPTED; case 1 -> Status.CONTEXT_CHANGED;
                    case 2 -> Status.NOT_WAITING_PARTICIPANT; default -> throw new IllegalArgumentException("Unknown readiness result");
                };
                return new RoomReadyResultPayload(operation, current, status, b.readBoolean());
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
