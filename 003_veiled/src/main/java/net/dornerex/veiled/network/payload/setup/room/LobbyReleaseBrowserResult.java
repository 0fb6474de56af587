/*
 * Carries the server's answer to a lobby release browser request: two UUIDs tying it to a room
 * epoch and a request, a status tag, and optional incident, page and inspected-host sections. The
 * private write method emits these in a fixed order, and read consumes them in the same order.
 * Read parses the leading fields through LobbyReleaseBrowserRequest.Header and reuses that class's
 * identity reader and writer for rows. The compact constructor ties the host section to the two
 * verified statuses, so both direct construction and decoding reject a mismatched combination.
 */
package net.dornerex.veiled.network.payload.setup.room;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.view.setup.room.LobbyReleasePage;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyReleaseBrowserResult(
        UUID roomEpoch,
        UUID requestId,
        Status status,
        Optional<LobbyReleasePage> page,
        Optional<UUID> incident,
        Optional<CheckedHost> checkedHost
) implements CustomPacketPayload {
    public static final Type<LobbyReleaseBrowserResult> TYPE =
            new Type<>(Veiled.id("lobby_release_browser_result_v1"));

    /**
     * Delegates to the private write and read methods; every section written there must be read
     * back in exactly the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyReleaseBrowserResult> CODEC =
            StreamCodec.of(
                    (buf, value) -> write(buf, value),
                    buf -> read(buf)
            );

    /**
     * Example: VERIFIED_INCOMPATIBLE with an empty host throws, and so does PAGE with a host
     * present. Because read builds its result through this constructor, a decoded packet that
     * breaks the rule fails with IllegalArgumentException rather than DecoderException.
     */
    public LobbyReleaseBrowserResult {
        // Only the verified statuses carry an inspected host.
        boolean verified = status == Status.VERIFIED_COMPATIBLE || status == Status.VERIFIED_INCOMPATIBLE;
        if (verified != checkedHost.isPresent()) {
            throw new IllegalArgumentException("Invalid release inspection result");
        }
    }

    private static void write(RegistryFriendlyByteBuf buf, LobbyReleaseBrowserResult value) {
        buf.writeUUID(value.roomEpoch());
        buf.writeUUID(value.requestId());
        // The status goes out as its one-byte tag, after the two UUIDs; read obtains all three
        // from LobbyReleaseBrowserRequest.Header.
        buf.writeByte(value.status().tag);
        // Optional sections use writeNullable, which writes a presence boolean and then the value
        // only when present, so an empty Optional costs a single byte.
        buf.writeNullable(value.incident().orElse(null), (out, id) -> out.writeUUID(id));
        buf.writeNullable(value.page().orElse(null),
                (out, page) -> {
                    out.writeVarLong(page.generation());
                    out.writeVarInt(page.page());
                    out.writeVarInt(page.pageCount());
                    out.writeBoolean(page.complete());
                    // On the wire the unresolved retirement comes before the rows, while the
                    // LobbyReleasePage constructor in read takes the rows first and the retirement
                    // last.
                    out.writeNullable(page.unresolvedRetirement().orElse(null),
                            (target, operation) -> target.writeUUID(operation));
                    // The row count precedes the rows; read rejects any count outside 0 to 25
                    // before it allocates anything.
                    out.writeVarInt(page.rows().size());
                    for (LobbyReleasePage.Row row : page.rows()) {
                        out.writeNullable(row.identity().orElse(null),
                                (target, identity) -> LobbyReleaseBrowserRequest.writeIdentity(target, identity));
                        // writeUtf throws if the template id exceeds 255 characters, and read
                        // applies the same cap.
                        out.writeUtf(row.templateId(), 255);
                        out.writeVarLong(row.metadataRevision());
                        out.writeVarLong(row.artifactRevision());
                        // The six flags are read back positionally, so their order here must match
                        // the order of the Row constructor arguments in read.
                        out.writeBoolean(row.selected());
                        out.writeBoolean(row.installed());
                        out.writeBoolean(row.ready());
                        out.writeBoolean(row.stable());
                        out.writeBoolean(row.canSelect());
                        out.writeBoolean(row.canRetire());
                        out.writeNullable(row.incident().orElse(null),
                                (target, id) -> target.writeUUID(id));
                    }
                });
        // Host strings use caps of 256, 128 and 256, matching both the readUtf limits in read and
        // the limits CheckedHost enforces.
        buf.writeNullable(value.checkedHost().orElse(null), (out, host) -> {
            out.writeUtf(host.minecraftVersion(), 256);
            out.writeUtf(host.adapter(), 128);
            out.writeUtf(host.primaryStem(), 256);
            out.writeVarInt(host.minY());
            out.writeVarInt(host.height());
        });
    }

    private static LobbyReleaseBrowserResult read(RegistryFriendlyByteBuf buf) {
        LobbyReleaseBrowserRequest.Header header = LobbyReleaseBrowserRequest.Header.read(buf);
        Optional<UUID> incident = Optional.ofNullable(buf.readNullable(value -> value.readUUID()));
        Optional<LobbyReleasePage> page = Optional.ofNullable(buf.readNullable(value -> {
            long generation = value.readVarLong();
            int pageIndex = value.readVarInt();
            int pageCount = value.readVarInt();
            boolean complete = value.readBoolean();
            Optional<UUID> operation = Optional.ofNullable(value.readNullable(FriendlyByteBuf::readUUID));
            int rows = value.readVarInt();
            // Checks the count before the ArrayList is sized, so a corrupt count cannot request a
            // large or negative capacity.
            if (rows < 0 || rows > 25) throw new DecoderException("Invalid lobby release row count");
            ArrayList<LobbyReleasePage.Row> entries = new ArrayList<>(rows);
            for (int ignored = 0; ignored < rows; ignored++) {
                // Java evaluates the Row arguments left to right, which lets each read call
                // consume the next field in write order.
                entries.add(new LobbyReleasePage.Row(
                        Optional.ofNullable(value.readNullable(LobbyReleaseBrowserRequest::readIdentity)),
                        value.readUtf(255),
                        value.readVarLong(),
                        value.readVarLong(),
                        value.readBoolean(),
                        value.readBoolean(),
                        value.readBoolean(),
                        value.readBoolean(),
                        value.readBoolean(),
                        value.readBoolean(),
                        Optional.ofNullable(value.readNullable(FriendlyByteBuf::readUUID))
                ));
            }
            return new LobbyReleasePage(generation, pageIndex, pageCount, complete, entries, operation);
        }));
        Optional<CheckedHost> host = Optional.ofNullable(buf.readNullable(value -> new CheckedHost(
                value.readUtf(256), value.readUtf(128), value.readUtf(256),
                value.readVarInt(), value.readVarInt()
        )));
        // The tag is matched only after the whole body has been read; for example a tag of 0x0A,
        // one past OFFLINE_DECOMMISSION_REQUIRED, throws DecoderException.
        for (Status status : Status.values()) if (status.tag == header.tag()) {
            return new LobbyReleaseBrowserResult(
                    header.roomEpoch(), header.requestId(), status, page, incident, host);
        }
        throw new DecoderException("Unknown lobby release browser status");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Status {
        PAGE(0x00), VERIFIED_COMPATIBLE(0x01), VERIFIED_INCOMPATIBLE(0x02),
        COMMITTED(0x03), UNRESOLVED(0x04), FAILED(0x05), BUSY(0x06),
        STALE(0x07), FORBIDDEN(0x08), OFFLINE_DECOMMISSION_REQUIRED(0x09);

        /**
         * This value is written as one byte, and read returns the first status whose tag matches,
         * so tags must stay unique.
         */
        final int tag;
        Status(int tag) { this.tag = tag; }
    }

    public record CheckedHost(String minecraftVersion, String adapter, String primaryStem,
                              int minY, int height) {
        public CheckedHost {
            // minY is unconstrained and may be negative, but height must be at least 1 and each
            // string must be non-blank and within its wire cap; a decoded host that breaks this
            // throws IllegalArgumentException.
            if (minecraftVersion.isBlank() || minecraftVersion.length() > 256
                    || adapter.isBlank() || adapter.length() > 128
                    || primaryStem.isBlank() || primaryStem.length() > 256 || height <= 0) {
                throw new IllegalArgumentException("Invalid inspected primary host contract");
            }
        }
    }
}
