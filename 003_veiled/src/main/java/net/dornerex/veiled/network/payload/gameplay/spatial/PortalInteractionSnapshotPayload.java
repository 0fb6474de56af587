/*
 * Carries one match dimension's door interaction state as a single payload: match identity, a
 * revision number, the match phase, two match-wide flags and a list of per-door rules. The compact
 * constructor checks and freezes every instance. Because read builds its result through that same
 * constructor, the rules hold for decoded payloads as well as locally built ones. write and read
 * must walk the fields in the same order. Enums travel as VarInt ordinals, and read checks each
 * ordinal's range before indexing values().
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Snapshot of the door interaction rules for one match dimension. */
public record PortalInteractionSnapshotPayload(UUID matchId, Identifier dimension, long revision,
        MatchPhase phase, boolean nightLocked, boolean administratorBypass,
        List<DoorInteractionRule> doors) implements CustomPacketPayload {
    public static final Type<PortalInteractionSnapshotPayload> TYPE =
            new Type<>(Veiled.id("portal_interaction_snapshot"));
    /**
     * Upper bound on door rules. It is checked in the constructor and also in read before the list
     * is allocated, so a large declared length fails before any memory is reserved for it.
     */
    private static final int MAX_DOORS = 4096;
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalInteractionSnapshotPayload> CODEC =
            StreamCodec.of((buf, value) -> write(buf, value), buf -> read(buf));

    public PortalInteractionSnapshotPayload {
        // Rejects missing identity fields and negative revisions. The revision is sent as a
        // VarLong, so a negative value decoded from the wire reaches this check and fails.
        if (matchId == null || dimension == null || phase == null || revision < 0L || doors.size() > MAX_DOORS) {
            throw new IllegalArgumentException("Invalid portal interaction snapshot");
        }
        // List.copyOf gives an unmodifiable list that later changes to the caller's list cannot
        // alter.
        doors = List.copyOf(doors);
        // Each door is keyed by its lower block position. Two rules at the same position give a
        // distinct count of 1 against a size of 2, so the snapshot is rejected.
        if (doors.stream().map(DoorInteractionRule::lowerPosition).distinct().count() != doors.size()) {
            throw new IllegalArgumentException("Duplicate door policy entry");
        }
    }

    private static void write(RegistryFriendlyByteBuf buf, PortalInteractionSnapshotPayload value) {
        buf.writeUUID(value.matchId());
        buf.writeIdentifier(value.dimension());
        buf.writeVarLong(value.revision());
        buf.writeVarInt(value.phase().ordinal());
        buf.writeBoolean(value.nightLocked());
        buf.writeBoolean(value.administratorBypass());
        buf.writeVarInt(value.doors().size());
        for (DoorInteractionRule door : value.doors()) {
            buf.writeBlockPos(door.lowerPosition());
            buf.writeVarInt(door.exterior().ordinal());
            buf.writeVarInt(door.closedPanelFace().ordinal());
            buf.writeBoolean(door.ownerOverride());
            buf.writeBoolean(door.interiorRoomOwned());
            buf.writeBoolean(door.exteriorRoomOwned());
            buf.writeBoolean(door.breached());
        }
    }

    private static PortalInteractionSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        UUID match = buf.readUUID();
        Identifier dimension = buf.readIdentifier();
        long revision = buf.readVarLong();
        int phaseId = buf.readVarInt();
        // Checks the ordinal's range before MatchPhase.values()[phaseId] is used, so a bad value
        // fails here with a message instead of at the array index.
        if (phaseId < 0 || phaseId >= MatchPhase.values().length) {
            throw new IllegalArgumentException("Invalid match phase");
        }
        boolean locked = buf.readBoolean();
        boolean admin = buf.readBoolean();
        int size = buf.readVarInt();
        if (size < 0 || size > MAX_DOORS) {
            throw new IllegalArgumentException("Invalid door policy length");
        }
        List<DoorInteractionRule> doors = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            BlockPos pos = buf.readBlockPos();
            int exterior = buf.readVarInt();
            int panel = buf.readVarInt();
            if (exterior < 0 || exterior >= Direction.values().length
                    || panel < 0 || panel >= Direction.values().length) {
                throw new IllegalArgumentException("Invalid door policy direction");
            }
            // The four booleans are read as constructor arguments, which Java evaluates left to
            // right. They therefore land in ownerOverride, interiorRoomOwned, exteriorRoomOwned
            // and breached, the order write emits them.
            doors.add(new DoorInteractionRule(pos, Direction.values()[exterior], Direction.values()[panel],
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        }
        return new PortalInteractionSnapshotPayload(
                match, dimension, revision, MatchPhase.values()[phaseId], locked, admin, doors);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record DoorInteractionRule(BlockPos lowerPosition, Direction exterior, Direction closedPanelFace,
            boolean ownerOverride, boolean interiorRoomOwned, boolean exteriorRoomOwned, boolean breached) {
        /**
         * Stores an immutable copy of the position and requires both directions to be horizontal
         * and on the same axis. For example, exterior NORTH with panel SOUTH passes, while NORTH
         * with EAST or with UP fails.
         */
        public DoorInteractionRule {
            lowerPosition = lowerPosition.immutable();
            if (exterior == null || closedPanelFace == null || !exterior.getAxis().isHorizontal()
                    || !closedPanelFace.getAxis().isHorizontal() || exterior.getAxis() != closedPanelFace.getAxis()) {
                throw new IllegalArgumentException("Invalid door interaction rule");
            }
        }
    }
}
