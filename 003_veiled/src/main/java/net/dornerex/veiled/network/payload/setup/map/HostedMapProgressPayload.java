/*
 * Carries progress reports for a hosted map job and, through the nested Cancel record, a request
 * to stop a job. The codec writes the fields in declaration order and puts a presence flag before
 * the optional job id. The compact constructor applies the same count and length rules to payloads
 * built locally and to decoded ones. Cancel requires both an epoch and a job id.
 */
package net.dornerex.veiled.network.payload.setup.map;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HostedMapProgressPayload(UUID epoch, long revision, UUID jobId, String releaseId,
                                       String displayName, PackageWorkPhase phase,
                                       long received, long expected, boolean cancellable,
                                       String error) implements CustomPacketPayload {
    public static final Type<HostedMapProgressPayload> TYPE = new Type<>(Veiled.id("hosted_map_progress"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HostedMapProgressPayload> CODEC =
            StreamCodec.of((buf, progress) -> {
                buf.writeUUID(progress.epoch());
                buf.writeVarLong(progress.revision());
                // The flag lets jobId be null. The decoder reads the flag first and reads a UUID
                // only when it is true, so both sides must keep this order.
                buf.writeBoolean(progress.jobId() != null);
                if (progress.jobId() != null) buf.writeUUID(progress.jobId());
                buf.writeUtf(progress.releaseId(), 128);
                buf.writeUtf(progress.displayName(), 128);
                buf.writeEnum(progress.phase());
                buf.writeLong(progress.received());
                buf.writeLong(progress.expected());
                buf.writeBoolean(progress.cancellable());
                buf.writeUtf(progress.error(), 256);
            }, buf -> new HostedMapProgressPayload(buf.readUUID(), buf.readVarLong(),
                    buf.readBoolean() ? buf.readUUID() : null, buf.readUtf(128), buf.readUtf(128),
                    buf.readEnum(PackageWorkPhase.class), buf.readLong(), buf.readLong(),
                    buf.readBoolean(), buf.readUtf(256)));

    public HostedMapProgressPayload {
        Objects.requireNonNull(epoch); Objects.requireNonNull(phase);
        // expected may be -1, and received is bounded by expected only when expected is zero or
        // more. For example, received 10 with expected 5 throws, while received 10 with expected
        // -1 passes. The string limits match the caps the codec passes to writeUtf and readUtf.
        if (revision < 0 || received < 0 || expected < -1 || (expected >= 0 && received > expected)
                || releaseId.length() > 128 || displayName.length() > 128 || error.length() > 256)
            throw new IllegalArgumentException("Invalid map progress");
    }

    @Override public Type<HostedMapProgressPayload> type() { return TYPE; }

    public record Cancel(UUID epoch, UUID jobId) implements CustomPacketPayload {
        public static final Type<Cancel> TYPE = new Type<>(Veiled.id("cancel_hosted_map"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cancel> CODEC = StreamCodec.of((buf, request) -> {
            buf.writeUUID(request.epoch()); buf.writeUUID(request.jobId());
        }, buf -> new Cancel(buf.readUUID(), buf.readUUID()));

        /**
         * Unlike the progress record, the cancel request has no optional fields, so the codec
         * writes both UUIDs unconditionally.
         */
        public Cancel { Objects.requireNonNull(epoch); Objects.requireNonNull(jobId); }
        @Override public Type<Cancel> type() { return TYPE; }
    }
}
