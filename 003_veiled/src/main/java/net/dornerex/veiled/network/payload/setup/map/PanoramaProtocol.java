/*
 * Groups the payloads of a panorama exchange. Command carries an Action of BEGIN, REMOVE or
 * SET_YAW with a yaw. Upload and Finish move file fragments under an upload id. Status reports a
 * phase and position for an operation. Info announces a reference under a revision. Request and
 * Chunk fetch content by digest, one fragment at a time. Upload and Chunk share the validate rule,
 * and their decoders read the file index before the byte array so the array cap matches that rule.
 * Status and Info share writeRef and readRef for the optional MapPanoramaRef.
 */
package net.dornerex.veiled.network.payload.setup.map;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PanoramaProtocol {
    public enum Action { BEGIN, REMOVE, SET_YAW }

    public enum Phase { GRANTED, CREDIT, VALIDATING, ATTACHED, FAILED, CANCELLED }

    private PanoramaProtocol() {}

    public record Command(UUID operation, UUID session, long revision,
                          Action action, float yaw) implements CustomPacketPayload {
        public static final Type<Command> TYPE = new Type<>(Veiled.id("panorama_command"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = StreamCodec.of((b, p) -> {
            b.writeUUID(p.operation());
            b.writeUUID(p.session());
            b.writeVarLong(p.revision());
            b.writeEnum(p.action());
            b.writeFloat(p.yaw());
        }, b -> new Command(b.readUUID(), b.readUUID(), b.readVarLong(),
                b.readEnum(Action.class), b.readFloat()));

        public Command {
            // revision must be zero or more and yaw must be finite, so NaN and infinities are
            // rejected even though writeFloat could carry them.
            if (revision < 0 || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Invalid capture context");
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Upload(UUID upload, int file, int offset,
                         byte[] bytes) implements CustomPacketPayload {
        public static final Type<Upload> TYPE = new Type<>(Veiled.id("panorama_upload"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Upload> CODEC = StreamCodec.of((b, p) -> {
            b.writeUUID(p.upload()); b.writeVarInt(p.file()); b.writeVarInt(p.offset());
            b.writeByteArray(p.bytes());
        }, b -> {
            UUID id = b.readUUID(); int file = b.readVarInt(); int offset = b.readVarInt();
            // The file index is read before the bytes so readByteArray can be capped at the same
            // 64 KiB or 24 KiB limit that validate applies. An oversized array is rejected before
            // the constructor runs.
            return new Upload(id, file, offset, b.readByteArray(file == -1 ? 64 * 1024 : 24 * 1024));
        });

        public Upload {
            // Validation runs before the copy. Copying here and again in bytes() keeps the stored
            // array out of reach of the caller that built the record and of anyone using the
            // accessor.
            validate(file, offset, bytes.length);
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Finish(UUID upload, boolean cancel) implements CustomPacketPayload {
        public static final Type<Finish> TYPE = new Type<>(Veiled.id("panorama_finish"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Finish> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.upload());
                    b.writeBoolean(p.cancel());
                }, b -> new Finish(b.readUUID(), b.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Status(UUID operation, UUID upload, Phase phase, int file, int offset,
                         MapPanoramaRef reference,
                         String error) implements CustomPacketPayload {
        public static final Type<Status> TYPE = new Type<>(Veiled.id("panorama_status"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.operation()); b.writeUUID(p.upload());
                    b.writeEnum(p.phase());
                    b.writeVarInt(p.file()); b.writeVarInt(p.offset());
                    // The reference uses the shared presence-flagged layout, so a Status may carry
                    // no reference.
                    writeRef(b, p.reference());
                    b.writeUtf(p.error(), 256);
                }, b -> new Status(b.readUUID(), b.readUUID(), b.readEnum(Phase.class),
                        b.readVarInt(), b.readVarInt(), readRef(b), b.readUtf(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Info(UUID epoch, long revision,
                       MapPanoramaRef reference) implements CustomPacketPayload {
        public static final Type<Info> TYPE = new Type<>(Veiled.id("room_panorama"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Info> CODEC = StreamCodec.of((b, p) -> {
            b.writeUUID(p.epoch()); b.writeVarLong(p.revision());
            writeRef(b, p.reference());
        }, b -> new Info(b.readUUID(), b.readVarLong(), readRef(b)));

        public Info {
            // Only the revision is checked; a null reference is allowed and writeRef encodes it as
            // an absent flag.
            if (revision < 0) throw new IllegalArgumentException("Negative media revision");
        }
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Request(UUID epoch, UUID request, String digest, int file, int offset,
                          boolean cancel) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Veiled.id("panorama_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.epoch());
                    b.writeUUID(p.request()); b.writeUtf(p.digest(), 64);
                    b.writeVarInt(p.file()); b.writeVarInt(p.offset()); b.writeBoolean(p.cancel());
                }, b -> new Request(b.readUUID(), b.readUUID(), b.readUtf(64),
                        b.readVarInt(), b.readVarInt(), b.readBoolean()));

        public Request {
            PackagePaths.requireHash(digest);
            // Checks the same file and offset ranges as validate, but no byte length, because a
            // request carries no bytes.
            if (file < -1 || file > 5 || offset < 0 || offset > 8388608L) {
                throw new IllegalArgumentException("Invalid media request");
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Chunk(UUID request, String digest, int file, int offset, int total,
                        byte[] bytes, String error) implements CustomPacketPayload {
        public static final Type<Chunk> TYPE = new Type<>(Veiled.id("panorama_chunk"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Chunk> CODEC = StreamCodec.of((b, p) -> {
            b.writeUUID(p.request()); b.writeUtf(p.digest(), 64);
            b.writeVarInt(p.file()); b.writeVarInt(p.offset()); b.writeVarInt(p.total());
            b.writeByteArray(p.bytes()); b.writeUtf(p.error(), 256);
        }, b -> {
            UUID id = b.readUUID(); String digest = b.readUtf(64);
            int file = b.readVarInt(), offset = b.readVarInt(), total = b.readVarInt();
            return new Chunk(id, digest, file, offset, total, b.readByteArray(
                    file == -1 ? 64 * 1024 : 24 * 1024), b.readUtf(256));
        });

        public Chunk {
            PackagePaths.requireHash(digest);
            // A chunk with a non-empty error skips the fragment and size checks, so it may carry
            // an empty byte array. The digest must still pass requireHash.
            if (error.isEmpty()) {
                validate(file, offset, bytes.length);
                // total must cover the end of this fragment and stay within the cap for its file.
                // For example, file 2 at offset 8388600 with 100 bytes passes validate, but total
                // would need to be at least 8388700, above the 8388608 cap, so the chunk throws.
                if (total < offset + bytes.length
                        || total > (file == -1 ? 65536L : 8388608L)) {
                    throw new IllegalArgumentException("Invalid media size");
                }
            }
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The file index runs from -1 to 5 and the offset from 0 to 8388608. A fragment holds at least
     * one byte: at most 65536 for file -1 and 24576 for any other file. Because file -1 must sit
     * at offset 0, it always travels as a single fragment.
     */
    private static void validate(int file, int offset, int length) {
        if (file < -1 || file > 5 || offset < 0
                || offset > 8388608L || length < 1
                || length > (file == -1 ? 64 * 1024 : 24 * 1024)
                || (file == -1 && offset != 0)) {
            throw new IllegalArgumentException("Invalid panorama fragment");
        }
    }

    /**
     * Writes a presence flag, then the digest capped at 64 characters, then the initial yaw;
     * readRef must read them in this order.
     */
    public static void writeRef(RegistryFriendlyByteBuf b, MapPanoramaRef ref) {
        b.writeBoolean(ref != null);
        if (ref != null) {
            b.writeUtf(ref.contentDigest(), 64);
            b.writeFloat(ref.initialYaw());
        }
    }

    public static MapPanoramaRef readRef(RegistryFriendlyByteBuf b) {
        // Returns null when the flag is false, which mirrors how writeRef handles a null
        // reference.
        return b.readBoolean() ? new MapPanoramaRef(b.readUtf(64), b.readFloat()) : null;
    }
}
