/*
 * Converts a match setup view to and from a network buffer, with write and read handling the same
 * fields in the same order, since the buffer carries no field names. Roster fields, the selected
 * map, override counts, participants, maps, top-level issues and locator bar settings go out in
 * that order. Each list is preceded by its length as a varint. On read, every list length passes
 * through size(), which rejects counts below 0 or above 4096. Issue lists appear both inside each
 * map and once for the whole view, and both use writeIssues and readIssues.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.LocatorBarMode;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.LobbyParticipantView;
import net.dornerex.veiled.network.view.MatchSetupIssueView;
import net.dornerex.veiled.network.view.MatchSetupMapView;
import net.dornerex.veiled.network.view.MatchSetupRosterView;
import net.dornerex.veiled.network.view.MatchSetupView;
import net.dornerex.veiled.network.view.SetupIssueDestination;
import net.dornerex.veiled.server.JoinState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Streams match setup views; list sizes read from the wire are bounded. */
public final class MatchSetupViewCodec {
    /**
     * Encoding and decoding must stay mirror images: adding, removing or reordering a field in
     * write without the same change in read shifts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MatchSetupView> CODEC = StreamCodec.of(
            MatchSetupViewCodec::write, MatchSetupViewCodec::read);

    private MatchSetupViewCodec() {
    }

    private static void write(RegistryFriendlyByteBuf buffer, MatchSetupView view) {
        buffer.writeLong(view.revision());
        MatchSetupRosterView roster = view.roster();
        // writeNullable writes a presence boolean before the string, so a null preset id takes one
        // byte and reads back as null.
        buffer.writeNullable(roster.sourcePresetId(), (b, value) -> b.writeUtf(value));
        buffer.writeVarInt(roster.playerCount());
        buffer.writeVarInt(roster.villagers());
        buffer.writeVarInt(roster.burdeners());
        buffer.writeVarInt(roster.accomplices());
        buffer.writeVarInt(roster.instigators());
        buffer.writeVarInt(roster.possibleRoleCount());
        buffer.writeBoolean(roster.valid());
        buffer.writeNullable(view.selectedMapId(), (b, value) -> b.writeUtf(value));
        // These override counts are plain numbers rather than list lengths, so read does not pass
        // them through size() and does not bound them.
        buffer.writeVarInt(view.overrideCount());
        buffer.writeVarInt(view.timingOverrideCount());
        buffer.writeVarInt(view.ruleOverrideCount());
        buffer.writeVarInt(view.advancedOverrideCount());
        buffer.writeVarInt(view.roleOverrideCount());
        // Read passes this count through size(), so a participants list longer than 4096 entries
        // cannot be read back.
        buffer.writeVarInt(view.participants().size());
        for (var player : view.participants()) {
            buffer.writeUUID(player.playerId());
            buffer.writeUtf(player.name());
            buffer.writeEnum(player.state());
            buffer.writeBoolean(player.online());
            buffer.writeBoolean(player.included());
        }
        buffer.writeVarInt(view.maps().size());
        for (var map : view.maps()) {
            buffer.writeUtf(map.id());
            buffer.writeUtf(map.displayName());
            buffer.writeVarInt(map.playerSlots());
            buffer.writeVarInt(map.executionPositions());
            buffer.writeBoolean(map.compatible());
            // Each map's issue list is written straight after its compatible flag, which is where
            // read calls readIssues in the map constructor's arguments.
            writeIssues(buffer, map.issues());
        }
        writeIssues(buffer, view.issues());
        // writeEnum encodes the constant's position, so both sides need the same LocatorBarMode
        // constant order.
        buffer.writeEnum(view.locatorBarMode());
        buffer.writeEnum(view.defaultLocatorBarMode());
        buffer.writeBoolean(view.locatorBarOverridden());
    }

    private static MatchSetupView read(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readLong();
        // Java evaluates constructor arguments left to right, so these reads take the preset id,
        // the six counts and the valid flag in the order write produced them.
        MatchSetupRosterView roster = new MatchSetupRosterView(buffer.readNullable(b -> b.readUtf()),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
        String selected = buffer.readNullable(b -> b.readUtf());
        int overrides = buffer.readVarInt();
        int timingOverrideCount = buffer.readVarInt();
        int ruleOverrideCount = buffer.readVarInt();
        int advancedOverrideCount = buffer.readVarInt();
        int roleOverrideCount = buffer.readVarInt();
        int playerCount = size(buffer);
        // The capacity is at most 4096 because size() has already checked it, so a corrupt length
        // cannot force a huge allocation.
        List<LobbyParticipantView> players = new ArrayList<>(playerCount);
        for (int i = 0; i < playerCount; i++) players.add(new LobbyParticipantView(buffer.readUUID(),
                buffer.readUtf(), buffer.readEnum(JoinState.class), buffer.readBoolean(), buffer.readBoolean()));
        int mapCount = size(buffer);
        List<MatchSetupMapView> maps = new ArrayList<>(mapCount);
        for (int i = 0; i < mapCount; i++) maps.add(new MatchSetupMapView(buffer.readUtf(), buffer.readUtf(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), readIssues(buffer)));
        // The top-level issues, current mode, default mode and overridden flag are read in
        // argument order, after every map, matching write.
        return new MatchSetupView(revision, roster, selected, overrides, timingOverrideCount,
                ruleOverrideCount, advancedOverrideCount, roleOverrideCount, players, maps, readIssues(buffer),
                buffer.readEnum(LocatorBarMode.class),
                buffer.readEnum(LocatorBarMode.class), buffer.readBoolean());
    }

    /**
     * Each issue is written as severity, code, path, destination, argument count and then the
     * arguments.
     */
    private static void writeIssues(RegistryFriendlyByteBuf buffer, List<MatchSetupIssueView> issues) {
        buffer.writeVarInt(issues.size());
        for (var issue : issues) {
            buffer.writeEnum(issue.severity());
            buffer.writeUtf(issue.code());
            buffer.writeUtf(issue.path());
            buffer.writeEnum(issue.destination());
            buffer.writeVarInt(issue.arguments().size());
            issue.arguments().forEach(buffer::writeUtf);
        }
    }

    private static List<MatchSetupIssueView> readIssues(RegistryFriendlyByteBuf buffer) {
        int count = size(buffer);
        List<MatchSetupIssueView> issues = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            var severity = buffer.readEnum(IssueSeverity.class);
            String code = buffer.readUtf();
            String path = buffer.readUtf();
            var destination = buffer.readEnum(SetupIssueDestination.class);
            int arguments = size(buffer);
            List<String> values = new ArrayList<>(arguments);
            for (int j = 0; j < arguments; j++) values.add(buffer.readUtf());
            issues.add(new MatchSetupIssueView(severity, code, path, destination, values));
        }
        // The returned list is unmodifiable, so a map view or setup view cannot change its decoded
        // issues through this list.
        return List.copyOf(issues);
    }

    private static int size(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // For example, a length of 5000 or -1 throws here before any list is built, and the rest
        // of the decode is abandoned.
        if (size < 0 || size > 4096) throw new IllegalArgumentException("Invalid match setup list size");
        return size;
    }
}
