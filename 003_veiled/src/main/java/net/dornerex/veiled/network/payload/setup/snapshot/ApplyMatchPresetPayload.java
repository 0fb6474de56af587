/*
 * Names a match preset to apply, by its string id. The codec writes the id with writeUtf and reads
 * it back with readUtf.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ApplyMatchPresetPayload(
    String presetId
) implements CustomPacketPayload {
    public static final Type<ApplyMatchPresetPayload> TYPE = new Type<>(Veiled.id("apply_match_preset"));
    /**
     * No explicit maximum is given, so writeUtf and readUtf fall back to the buffer's default
     * string length limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyMatchPresetPayload> CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeUtf(payload.presetId()),
        buf -> new ApplyMatchPresetPayload(buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
