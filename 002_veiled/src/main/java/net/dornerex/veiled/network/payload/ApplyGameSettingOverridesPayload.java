/*
 * Carries up to 64 setting changes, each either clearing a setting or setting it to a string
 * value. write sends a varint count, then for each change the setting name, the clear flag and,
 * only when not clearing, the value; read follows the same steps.
 */
package net.dornerex.veiled.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Applies up to sixty-four game setting changes. */
public record ApplyGameSettingOverridesPayload(List<Change> changes) implements CustomPacketPayload {

    /**
     * When clear is true, value is never written, and read fills in an empty string whatever the
     * sender held.
     */
    public record Change(String setting, boolean clear, String value) {
    }

    public static final Type<ApplyGameSettingOverridesPayload> TYPE =
        new Type<>(Veiled.id("apply_game_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyGameSettingOverridesPayload> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf,
                              ApplyGameSettingOverridesPayload payload) {
        // The limit is checked before any bytes are written and again on read, so a payload that
        // encodes also decodes.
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
        if (size < 0 || size > 64) {
            throw new IllegalArgumentException("Invalid game setting change count");
        }

        List<Change> changes = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            String setting = buf.readUtf();
            boolean clear = buf.readBoolean();
            // The value is read only when the flag is false, mirroring the conditional write so
            // the next change starts at the right byte.
            changes.add(new Change(setting, clear, clear ? "" : buf.readUtf()));
        }
        // Decoded payloads hold an unmodifiable list; the record itself does not copy, so a
        // payload built directly keeps the caller's list.
        return new ApplyGameSettingOverridesPayload(List.copyOf(changes));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
