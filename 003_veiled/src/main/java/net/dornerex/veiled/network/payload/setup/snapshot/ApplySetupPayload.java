/*
 * Sends an edit to the match setup as one patch, together with the revisions the sender expects
 * and ids for the room epoch and the operation. The hand-written codec writes the fields in a
 * fixed order. Optional parts are marked by a presence boolean or, for the role pool, by a code
 * byte. Reading follows that same order and applies caps to strings and counts. The compact
 * constructor rejects null ids, a null patch and negative revisions, so an out-of-range decoded
 * value fails when the record is built.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperation;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ApplySetupPayload(
    UUID roomEpoch,
    UUID operationId,
    long expectedConfigRevision,
    long expectedEditorContextRevision,
    long expectedRosterRevision,
    SetupPatch patch
) implements CustomPacketPayload {
    public static final Type<ApplySetupPayload> TYPE = new Type<>(Veiled.id("apply_setup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplySetupPayload> CODEC = StreamCodec.of(
        (buf, command) -> {
            buf.writeUUID(command.roomEpoch());
            buf.writeUUID(command.operationId());
            buf.writeVarLong(command.expectedConfigRevision());
            buf.writeVarLong(command.expectedEditorContextRevision());
            buf.writeVarLong(command.expectedRosterRevision());
            var patch = command.patch();
            // The presence flag lets a null map selection cross the wire. The reader checks this
            // flag before it reads an id and a clear-overrides boolean.
            buf.writeBoolean(patch.map() != null);
            if (patch.map() != null) {
                buf.writeUtf(patch.map().id(), 128);
                buf.writeBoolean(patch.map().clearOverrides());
            }
            writeString(buf, patch.matchPresetId());
            writeString(buf, patch.rosterPresetId());
            buf.writeBoolean(patch.counts() != null);
            if (patch.counts() != null) {
                buf.writeVarInt(patch.counts().villagers());
                buf.writeVarInt(patch.counts().burdeners());
                buf.writeVarInt(patch.counts().accomplices());
                buf.writeVarInt(patch.counts().instigators());
                buf.writeVarInt(patch.counts().neutrals());
            }
            // Code 0 stands for no pool operation and 1 or 2 for ENABLE_ALL or DISABLE_ALL. The
            // reader maps these back, and any other byte is rejected there.
            buf.writeByte(switch (patch.rolePool()) {
                case null -> 0;
                case ENABLE_ALL -> 1;
                case DISABLE_ALL -> 2;
            });
            // The writer puts no cap on the role count, but the reader rejects more than 512. For
            // example, a patch with 600 roles encodes but fails to decode.
            buf.writeVarInt(patch.roles().size());
            for (SetupPatch.RoleChange role : patch.roles()) {
                buf.writeUtf(role.id(), 128);
                buf.writeBoolean(role.enabled());
            }
            buf.writeBoolean(patch.resetAllOverrides());
            // Each setting change uses the same layout as ApplyGameSettingOverridesPayload, except
            // that the id is capped at 128 characters and the value at 256.
            buf.writeVarInt(patch.settings().size());
            for (var change : patch.settings()) {
                buf.writeUtf(change.setting(), 128);
                buf.writeBoolean(change.clear());
                if (!change.clear()) {
                    buf.writeUtf(change.value(), 256);
                }
            }
        },
        buf -> {
            UUID epoch = buf.readUUID();
            UUID operation = buf.readUUID();
            long config = buf.readVarLong();
            long editor = buf.readVarLong();
            long roster = buf.readVarLong();
            // Java evaluates constructor arguments from left to right, so the id is read before
            // the boolean, which matches the write order.
            SetupPatch.MapSelection map = buf.readBoolean()
                ? new SetupPatch.MapSelection(buf.readUtf(128), buf.readBoolean())
                : null;
            String matchPreset = readString(buf);
            String rosterPreset = readString(buf);
            RosterCounts counts = buf.readBoolean()
                ? new RosterCounts(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
                : null;
            RolePoolOperation pool = switch (buf.readUnsignedByte()) {
                case 0 -> null;
                case 1 -> RolePoolOperation.ENABLE_ALL;
                case 2 -> RolePoolOperation.DISABLE_ALL;
                default -> throw new IllegalArgumentException("Unknown role pool operation");
            };
            // Decoding reaches the allocation through count, so a bad count throws before the list
            // is sized.
            int roleCount = count(buf, 512);
            var roles = new ArrayList<SetupPatch.RoleChange>(roleCount);
            for (int i = 0; i < roleCount; i++) {
                roles.add(new SetupPatch.RoleChange(buf.readUtf(128), buf.readBoolean()));
            }
            boolean reset = buf.readBoolean();
            // The cap is the number of catalogued settings. If the catalog has 10 entries, 11
            // changes are rejected, and if it is empty, any nonzero count is rejected.
            int settingCount = count(buf, GameSettingCatalog.all().size());
            var settings = new ArrayList<ApplyGameSettingOverridesPayload.Change>(settingCount);
            for (int i = 0; i < settingCount; i++) {
                String id = buf.readUtf(128);
                boolean clear = buf.readBoolean();
                // A cleared change is rebuilt with an empty value, because no value string was
                // written for it.
                settings.add(new ApplyGameSettingOverridesPayload.Change(id, clear, clear ? "" : buf.readUtf(256)));
            }
            return new ApplySetupPayload(
                epoch, operation, config, editor, roster,
                new SetupPatch(map, matchPreset, rosterPreset, counts, pool, roles, reset, settings)
            );
        }
    );

    /**
     * This check also runs after decoding, since the reader builds the record through this
     * constructor. A revision that decodes as negative therefore fails here.
     */
    public ApplySetupPayload {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(patch);
        if (expectedConfigRevision < 0 || expectedEditorContextRevision < 0 || expectedRosterRevision < 0)
            throw new IllegalArgumentException("Negative setup revision");
    }

    /**
     * This is the nullable string layout: a presence boolean, then the string capped at 128
     * characters when it is present. readString below mirrors it.
     */
    private static void writeString(RegistryFriendlyByteBuf buffer,
                                    String value) {
        buffer.writeBoolean(value != null);
        if (value != null) buffer.writeUtf(value, 128);
    }

    private static String readString(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readUtf(128) : null;
    }

    /**
     * Reads a varint count and keeps it within 0..max. For example, with max 512, a count of 512
     * passes and 513 throws.
     */
    private static int count(RegistryFriendlyByteBuf buffer,
                             int max) {
        int count = buffer.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("Invalid setup patch count");
        return count;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
