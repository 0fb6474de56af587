/*
 * Sends a client the full state of its room: identity and revision counters, mode, stage, the
 * player's surface and setup capabilities. It also carries the roster with each player's
 * participation and readiness, the start status, match ids, an optional join code and an optional
 * lobby status. One StreamCodec lambda writes every field in a fixed sequence, and the other reads
 * them back in that sequence, delegating issues to MatchSetupViewCodec and lobby status to
 * LobbyStatusViewCodec. The private helpers reject negative revisions on decode and encode
 * nullable UUIDs behind a presence flag.
 */
package net.dornerex.veiled.network.payload.setup.room;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.network.codec.setup.LobbyStatusViewCodec;
import net.dornerex.veiled.network.codec.setup.MatchSetupViewCodec;
import net.dornerex.veiled.network.codec.setup.RoomProtocolLimits;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.LobbyPresence;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.RoomStartStatus;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.SetupCapabilities;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RoomViewPayload(RoomView view) implements CustomPacketPayload {
    public static final Type<RoomViewPayload> TYPE = new Type<>(Veiled.id("room_view"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RoomViewPayload> CODEC =
            StreamCodec.of((buf, payload) -> {
                RoomView view = payload.view();
                buf.writeUUID(view.roomEpoch()); buf.writeVarLong(view.roomRevision());
                // Mode is one byte: 1 for PRIVATE_ROOM and 0 for anything else, which the reader
                // decodes as PUBLIC_LOBBY.
                buf.writeByte(view.mode() == WaitingMode.PRIVATE_ROOM ? 1 : 0);
                // Stage uses codes 0 to 5 and surface uses 0 to 4; the reader maps the same codes
                // back and throws IllegalArgumentException for any other byte.
                buf.writeByte(switch (view.stage()) {
                    case WAITING -> 0; case PREPARING -> 1; case MATCH_ACTIVE -> 2;
                    case RETURNING -> 3; case RECOVERING -> 4; case CLOSING -> 5;
                });
                buf.writeByte(switch (view.surface()) {
                    case PRIVATE_ROOM -> 0; case PREPARING_MATCH -> 1; case ACTIVE_PARTICIPANT -> 2;
                    case ACTIVE_OBSERVER -> 3; case PUBLIC_LOBBY -> 4;
                });
                SetupCapabilities capabilities = view.capabilities();
                // The capability flags go out as viewReferences, editSetup, startMatch and
                // manageSharing, and read passes them to SetupCapabilities positionally in that
                // order.
                buf.writeBoolean(capabilities.viewReferences()); buf.writeBoolean(capabilities.editSetup());
                buf.writeBoolean(capabilities.startMatch()); buf.writeBoolean(capabilities.manageSharing());
                // Six revision counters follow: config, editor context, roster, public rules,
                // waiting cycle and selection. The reader stores them in locals in the same order
                // through revision, which rejects negative values.
                buf.writeVarLong(view.configRevision());
                buf.writeVarLong(view.editorContextRevision());
                buf.writeVarLong(view.rosterRevision()); buf.writeVarLong(view.publicRulesRevision());
                buf.writeVarLong(view.waitingCycle()); buf.writeVarLong(view.selectionRevision());
                // RoomProtocolLimits.requireRosterSize is applied on both write and read, so the
                // reader checks the count before it sizes the player list.
                buf.writeVarInt(RoomProtocolLimits.requireRosterSize(view.players().size()));
                for (RoomPlayerView player : view.players()) {
                    buf.writeUUID(player.playerId()); buf.writeUtf(player.name(), 64);
                    buf.writeByte(switch (player.state()) {
                        case UNDECIDED -> 0; case EXPLICIT_YES -> 1; case EXPLICIT_NO -> 2;
                    });
                    buf.writeBoolean(player.online()); buf.writeBoolean(player.included());
                    // writeEnum encodes the constant's ordinal as a VarInt, so reordering
                    // LobbyPresence or ReadyState changes the decoded meaning unless both sides
                    // change together; join state instead uses explicit codes 0 to 2.
                    buf.writeEnum(player.presence()); buf.writeEnum(player.readiness());
                    buf.writeBoolean(player.maySetReady());
                }
                // The start status goes out as ready flag, unavailable roster size and then
                // issues, while RoomStartStatus takes them as ready, issues and size.
                buf.writeBoolean(view.startStatus().ready());
                buf.writeVarInt(view.startStatus().unavailableRosterSize());
                MatchSetupViewCodec.writeIssues(buf, view.startStatus().issues());
                // Per writeId, each nullable id costs one byte when absent and seventeen bytes
                // when present.
                writeId(buf, view.matchId()); writeId(buf, view.resultMatchId());
                buf.writeBoolean(view.joinCode() != null);
                // When present, the join code is capped at 4 characters, by writeUtf here and by
                // readUtf on read.
                if (view.joinCode() != null) buf.writeUtf(view.joinCode(), 4);
                buf.writeVarLong(view.preferenceRevision());
                buf.writeNullable(view.lobbyStatus().orElse(null), (target, status) ->
                        LobbyStatusViewCodec.write(buf, status));
            }, buf -> {
                // The room revision also goes through revision, so a negative roomRevision is
                // rejected on decode.
                UUID roomEpoch = buf.readUUID(); long roomRevision = revision(buf);
                WaitingMode mode = switch (buf.readUnsignedByte()) {
                    case 0 -> WaitingMode.PUBLIC_LOBBY; case 1 -> WaitingMode.PRIVATE_ROOM;
                    default -> throw new IllegalArgumentException("Unknown waiting mode");
                };
                RoomStage stage = switch (buf.readUnsignedByte()) {
                    case 0 -> RoomStage.WAITING; case 1 -> RoomStage.PREPARING; case 2 -> RoomStage.MATCH_ACTIVE;
                    case 3 -> RoomStage.RETURNING; case 4 -> RoomStage.RECOVERING;
                    case 5 -> RoomStage.CLOSING; default -> throw new IllegalArgumentException("Unknown room stage");
                };
                PlayerSurface surface = switch (buf.readUnsignedByte()) {
                    case 0 -> PlayerSurface.PRIVATE_ROOM; case 1 -> PlayerSurface.PREPARING_MATCH;
                    case 2 -> PlayerSurface.ACTIVE_PARTICIPANT; case 3 -> PlayerSurface.ACTIVE_OBSERVER;
                    case 4 -> PlayerSurface.PUBLIC_LOBBY;
                    default -> throw new IllegalArgumentException("Unknown player surface");
                };
                SetupCapabilities capabilities = new SetupCapabilities(
                        buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()
                );
                long configRevision = revision(buf); long editorRevision = revision(buf);
                long rosterRevision = revision(buf); long publicRevision = revision(buf);
                long waitingCycle = revision(buf); long selectionRevision = revision(buf);
                int playerCount = RoomProtocolLimits.requireRosterSize(buf.readVarInt());
                ArrayList<RoomPlayerView> players = new ArrayList<>(playerCount);
                // Java evaluates the constructor arguments left to right, so the UUID, name, state
                // byte, two flags, presence, readiness and maySetReady are consumed in the
                // writer's order.
                for (int i = 0; i < playerCount; i++) players.add(new RoomPlayerView(
                        buf.readUUID(), buf.readUtf(64), switch (buf.readUnsignedByte()) {
                    case 0 -> JoinState.UNDECIDED; case 1 -> JoinState.EXPLICIT_YES;
                    case 2 -> JoinState.EXPLICIT_NO;
                    default -> throw new IllegalArgumentException("Unknown participation state");
                }, buf.readBoolean(), buf.readBoolean(), buf.readEnum(LobbyPresence.class),
                        buf.readEnum(ReadyState.class), buf.readBoolean()));
                boolean startReady = buf.readBoolean(); int unavailableRoster = buf.readVarInt();
                List<MatchSetupIssueView> issues =
                        MatchSetupViewCodec.readIssues(buf);
                // The trailing fields are read inside this constructor call. The two match ids,
                // the join code, the preference revision and the lobby status are consumed in
                // argument order, which matches the write sequence even though waitingCycle and
                // selectionRevision were read earlier.
                return new RoomViewPayload(new RoomView(
                        roomEpoch, roomRevision, mode, stage, surface, capabilities,
                        configRevision, editorRevision, rosterRevision, publicRevision, players,
                        new RoomStartStatus(startReady, issues, unavailableRoster),
                        readId(buf), readId(buf), waitingCycle, selectionRevision,
                        buf.readBoolean() ? buf.readUtf(4) : null, revision(buf),
                        Optional.ofNullable(buf.readNullable(target ->
                                LobbyStatusViewCodec.read(buf)))));
            });

    private static long revision(RegistryFriendlyByteBuf buf) {
        long value = buf.readVarLong();
        // Example: a VarLong that decodes to -1 throws IllegalArgumentException here instead of
        // becoming a negative revision.
        if (value < 0) throw new IllegalArgumentException("Negative revision");
        return value;
    }

    private static void writeId(RegistryFriendlyByteBuf buf, UUID id) {
        // A null id writes a single false byte; a non-null id writes true followed by the 16-byte
        // UUID, and readId mirrors this.
        buf.writeBoolean(id != null); if (id != null) buf.writeUUID(id);
    }

    private static UUID readId(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUUID() : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
