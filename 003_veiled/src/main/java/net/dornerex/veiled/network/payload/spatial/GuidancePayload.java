/*
 * Wraps one GuidanceUpdate as a custom payload, with the whole byte layout supplied by
 * SpatialCodecs.
 */
package net.dornerex.veiled.network.payload.spatial;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.common.SpatialCodecs;
import net.dornerex.veiled.spatial.GuidanceUpdate;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GuidancePayload(GuidanceUpdate update) implements CustomPacketPayload {
    public static final Type<GuidancePayload> TYPE =
            new Type<>(Veiled.id("spatial_guidance_v1"));
    /**
     * SpatialCodecs.guidance is overloaded: the two-argument form writes an update into the buffer
     * and the one-argument form reads one back, so the field order lives in SpatialCodecs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GuidancePayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> SpatialCodecs.guidance(buf, value.update()),
                    buf -> new GuidancePayload(SpatialCodecs.guidance(buf))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
