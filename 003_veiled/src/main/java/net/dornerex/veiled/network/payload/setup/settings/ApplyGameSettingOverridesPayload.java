/*
 * Carries a batch of game-setting override changes, each of which either clears one setting or
 * sets it to a string value. The codec writes a count and then, per change, the setting, a clear
 * flag and a value string. The value string is present only when clear is false, so the reader
 * must look at the flag before it decides whether to read a value. Both write and read cap a batch
 * at 64 changes.
 */
package net.dornerex.veiled.network.payload.setup.settings;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ApplyGameSettingOverridesPayload(
    List<Change> changes
) implements CustomPacketPayload {
    public record Change(String setting, boolean clear, String value) { }
    public static final Type<ApplyGameSettingOverridesPayload> TYPE = new Type<>(Veiled.id("apply_game_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyGameSettingOverridesPayload> CODEC = StreamCodec.of(
        (buf, payload) -> write(buf, payload),
        buf -> read(buf)
    );

    private static void write(
        RegistryFriendlyByteBuf buf,
        ApplyGameSettingOverridesPayload payload
    ) {
        // Checking before anything is written keeps an oversized batch out of the buffer entirely,
        // and it matches the read limit so anything encoded here also decodes.
        if (payload.changes().size() > 64) {
            throw new IllegalArgumentException("Invalid game setting change count");
        }
        buf.writeVarInt(payload.changes().size());
        for (Change change : payload.changes()) {
            buf.writeUtf(change.setting());
            buf.writeBoolean(change.clear());
            if (!change.clear()) {
                buf.writeUtf(change.value());
            }
        }
    }

    private static ApplyGameSettingOverridesPayload read(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The count comes from the buffer, so a negative or oversized value is rejected before it
        // sizes the list.
        if (size < 0 || size > 64) {
            throw new IllegalArgumentException("Invalid game setting change count");
        }
        List<Change> changes = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            String setting = buf.readUtf();
            boolean clear = buf.readBoolean();
            // A cleared change carries no value on the wire and is rebuilt with an empty string,
            // for example ("x", true) decodes as Change("x", true, "").
            changes.add(new Change(setting, clear, clear ? "" : buf.readUtf()));
        }
        // List.copyOf hands the record an unmodifiable list.
        return new ApplyGameSettingOverridesPayload(List.copyOf(changes));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
