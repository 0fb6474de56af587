/*
 * Reports the outcome of an apply-setup operation. It echoes the room epoch and operation id, and
 * it carries a status, the config revision, an error key and up to eight error arguments. The
 * codec writes the status as a fixed byte code and caps each string at 256 characters. The decoder
 * also rejects a negative revision or more than eight arguments. The compact constructor copies
 * the argument list and enforces the same limits whichever way the record is built.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetupApplyResultPayload(
    UUID roomEpoch,
    UUID operationId,
    Status status,
    long configRevision,
    String errorKey,
    List<String> errorArguments
) implements CustomPacketPayload {
    /**
     * The wire codes are given explicitly in the codec, so they do not depend on the order of
     * these constants.
     */
    public enum Status { APPLIED, CONFLICT, INVALID, FORBIDDEN, NOT_WAITING }

    public static final Type<SetupApplyResultPayload> TYPE = new Type<>(Veiled.id("setup_apply_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetupApplyResultPayload> CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeUUID(p.roomEpoch());
            buf.writeUUID(p.operationId());
            // The codes are 0 for APPLIED through 4 for NOT_WAITING. The reader below must map
            // them back identically.
            buf.writeByte(switch (p.status()) {
                case APPLIED -> 0; case CONFLICT -> 1; case INVALID -> 2;
                case FORBIDDEN -> 3; case NOT_WAITING -> 4;
            });
            buf.writeVarLong(p.configRevision());
            buf.writeUtf(p.errorKey(), 256);
            buf.writeVarInt(p.errorArguments().size());
            for (String argument : p.errorArguments()) {
                buf.writeUtf(argument, 256);
            }
        },
        buf -> {
            UUID epoch = buf.readUUID();
            UUID operation = buf.readUUID();
            Status status = switch (buf.readUnsignedByte()) {
                case 0 -> Status.APPLIED; case 1 -> Status.CONFLICT;
                case 2 -> Status.INVALID; case 3 -> Status.FORBIDDEN;
                case 4 -> Status.NOT_WAITING;
                default -> throw new IllegalArgumentException("Unknown setup result");
            };
            long revision = buf.readVarLong();
            if (revision < 0) throw new IllegalArgumentException("Negative config revision");
            String error = buf.readUtf(256);
            int count = buf.readVarInt();
            // This cap is checked before the list is allocated. The compact constructor checks the
            // same limit again.
            if (count < 0 || count > 8) throw new IllegalArgumentException("Setup error argument limit");
            var arguments = new ArrayList<String>(count);
            for (int index = 0; index < count; index++) {
                arguments.add(buf.readUtf(256));
            }
            return new SetupApplyResultPayload(epoch, operation, status, revision, error, arguments);
        }
    );

    /**
     * List.copyOf gives an unmodifiable snapshot and rejects null elements. The limits below then
     * apply to the copy.
     */
    public SetupApplyResultPayload {
        errorArguments = List.copyOf(errorArguments);
        // The length check counts Java chars, so an argument of 257 characters fails even when the
        // errorArguments list has only one entry.
        if (errorArguments.size() > 8 || errorArguments.stream().anyMatch(value -> value.length() > 256)) {
            throw new IllegalArgumentException("Setup error argument limit");
        }
    }

    /**
     * Builds a result with no error arguments by delegating with an empty list.
     */
    public SetupApplyResultPayload(UUID roomEpoch, UUID operationId, Status status,
                                   long configRevision, String errorKey) {
        this(roomEpoch, operationId, status, configRevision, errorKey, List.of());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
