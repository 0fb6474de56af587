/*
 * Requests selection of an installed map release for a room and returns the outcome through the
 * nested Result record. The request pins the expected selection and config revisions and a full
 * InstalledMapSelection, which the codec flattens field by field and rebuilds in the same order.
 * Result either wraps a terminal SetupApplyResultPayload or carries a diagnostic for the other
 * kinds. Its constructor ties a terminal result to the reply's room epoch and stamp operation.
 */
package net.dornerex.veiled.network.payload.setup.map;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SelectHostedMapPayload(UUID roomEpoch, SelectionStamp stamp,
                                     long expectedSelectionRevision,
                                     long expectedConfigRevision, String releaseId,
                                     InstalledMapSelection selection,
                                     boolean clearOverrides)
        implements CustomPacketPayload {
    public static final Type<SelectHostedMapPayload> TYPE = new Type<>(Veiled.id("select_hosted_map"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectHostedMapPayload> CODEC =
            StreamCodec.of((buf, command) -> {
                buf.writeUUID(command.roomEpoch());
                SelectionStamp.CODEC.encode(buf, command.stamp());
                buf.writeVarLong(command.expectedSelectionRevision());
                buf.writeVarLong(command.expectedConfigRevision());
                buf.writeUtf(command.releaseId(), 128);
                // The selection is written inline, not through a codec of its own. The order
                // (archive digest, map id, metadata revision, template id, artifact revision) must
                // match the constructor arguments in the decoder below.
                buf.writeUtf(command.selection().archiveSha256(), 64);
                buf.writeUtf(command.selection().mapId(), 128);
                buf.writeVarLong(command.selection().metadataRevision());
                buf.writeUtf(command.selection().worldTemplateId(), 128);
                buf.writeVarLong(command.selection().artifactRevision());
                buf.writeBoolean(command.clearOverrides());
            }, buf -> new SelectHostedMapPayload(buf.readUUID(),
                    SelectionStamp.CODEC.decode(buf), buf.readVarLong(), buf.readVarLong(),
                    buf.readUtf(128),
                    new InstalledMapSelection(buf.readUtf(64),
                            buf.readUtf(128), buf.readVarLong(),
                            buf.readUtf(128), buf.readVarLong()),
                    buf.readBoolean()));

    public SelectHostedMapPayload {
        Objects.requireNonNull(roomEpoch); Objects.requireNonNull(stamp); Objects.requireNonNull(selection);
        // releaseId must pass PackagePaths.requireId, and both expected revisions must be zero or
        // more.
        PackagePaths.requireId(releaseId);
        if (expectedSelectionRevision < 0 || expectedConfigRevision < 0) {
            throw new IllegalArgumentException("Negative selection revision");
        }
    }

    @Override
    public Type<SelectHostedMapPayload> type() {
        return TYPE;
    }

    public record Result(UUID roomEpoch, SelectionStamp stamp, Kind kind,
                         SetupApplyResultPayload terminal,
                         String diagnostic) implements CustomPacketPayload {
        public enum Kind {TERMINAL, IN_PROGRESS, RETRY_LATER, REFRESH_REQUIRED, STALE_SCOPE, OPERATION_REUSED}

        public static final Type<Result> TYPE = new Type<>(
                Veiled.id("select_hosted_map_result"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC =
                StreamCodec.of((buf, reply) -> {
                    buf.writeUUID(reply.roomEpoch()); SelectionStamp.CODEC.encode(buf, reply.stamp());
                    buf.writeEnum(reply.kind());
                    // Only one of terminal and diagnostic goes on the wire. TERMINAL sends the
                    // nested result and every other kind sends the diagnostic text. The decoder
                    // fills the missing side with an empty diagnostic or a null terminal.
                    if (reply.kind() == Kind.TERMINAL) SetupApplyResultPayload.CODEC.encode(buf, reply.terminal());
                    else buf.writeUtf(reply.diagnostic(), 256);
                }, buf -> {
                    UUID roomEpoch = buf.readUUID(); SelectionStamp stamp = SelectionStamp.CODEC.decode(buf);
                    Kind kind = buf.readEnum(Kind.class);
                    return kind == Kind.TERMINAL ? new Result(roomEpoch, stamp, kind,
                            SetupApplyResultPayload.CODEC.decode(buf), "") : new Result(roomEpoch, stamp, kind, null, buf.readUtf(256));
                });

        public Result {
            Objects.requireNonNull(roomEpoch); Objects.requireNonNull(stamp);
            Objects.requireNonNull(kind); Objects.requireNonNull(diagnostic);
            // terminal must be present exactly when kind is TERMINAL, which matches the codec
            // branch, and the diagnostic must fit the 256-character cap.
            if (diagnostic.length() > 256 || (kind == Kind.TERMINAL) != (terminal != null))
                throw new IllegalArgumentException("Invalid selection result");
            // A terminal result must belong to this reply's room epoch and stamp operation, and
            // must have a non-negative config revision and an error key of at most 256 characters.
            // The diagnostic must be empty, and the status must be APPLIED, CONFLICT or INVALID;
            // any other status throws.
            if (terminal != null && (!roomEpoch.equals(terminal.roomEpoch())
                    || !stamp.operation().equals(terminal.operationId()) || terminal.configRevision() < 0
                    || terminal.errorKey().length() > 256 || !diagnostic.isEmpty()
                    || switch (terminal.status()) { case APPLIED, CONFLICT, INVALID -> false; default -> true; }))
                throw new IllegalArgumentException("Mismatched selection terminal result");
        }

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }
}
