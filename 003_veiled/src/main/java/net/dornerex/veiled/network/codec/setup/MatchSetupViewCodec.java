/*
 * Serializes a match setup snapshot to and from a network buffer as one flat stream in a fixed
 * order, exposed through CODEC. write emits the revision, the roster summary, the selected map and
 * the override counters. It then writes counted lists of participants, maps (each with its own
 * issue list) and room-level issues, and ends with the locator bar settings. read consumes the
 * same fields in the same order. writeIssues and readIssues serve both the per-map and the
 * room-level issue lists, and every list length read back is range-checked against
 * RoomProtocolLimits before its list is allocated.
 */
package net.dornerex.veiled.network.codec.setup;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.model.LocatorBarMode;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.setup.room.LobbyParticipantView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupMapView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.room.SetupIssueDestination;
import net.dornerex.veiled.network.view.setup.roster.MatchSetupRosterView;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class MatchSetupViewCodec {
  /**
   * Binds write and read into one StreamCodec. Changing the field order in one without the other
   * misaligns every field that follows.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, MatchSetupView> CODEC = StreamCodec.of(MatchSetupViewCodec::write, MatchSetupViewCodec::read);

  private MatchSetupViewCodec() {
  }

  private static void write(RegistryFriendlyByteBuf buf, MatchSetupView view) {
    // The revision goes out as a fixed eight-byte long rather than a VarLong, so read must use
    // readLong to stay aligned.
    buf.writeLong(view.revision());
    MatchSetupRosterView roster = view.roster();
    // writeNullable prefixes a presence boolean and writes the string only when it is present;
    // read mirrors this with readNullable.
    buf.writeNullable(roster.sourcePresetId(), FriendlyByteBuf::writeUtf);
    buf.writeVarInt(roster.playerCount());
    buf.writeVarInt(roster.villagers());
    buf.writeVarInt(roster.burdeners());
    buf.writeVarInt(roster.accomplices());
    buf.writeVarInt(roster.instigators());
    buf.writeVarInt(roster.neutrals());
    buf.writeVarInt(roster.possibleRoleCount());
    buf.writeBoolean(roster.valid());
    buf.writeNullable(view.selectedMapId(), FriendlyByteBuf::writeUtf);
    buf.writeVarInt(view.overrideCount());
    buf.writeVarInt(view.timingOverrideCount());
    buf.writeVarInt(view.ruleOverrideCount());
    buf.writeVarInt(view.advancedOverrideCount());
    buf.writeVarInt(view.roleOverrideCount());
    // The participant count is checked against MAX_ROSTER before any entry is written, so the
    // writer never sends a count that the reader's check on the same limit would reject.
    buf.writeVarInt(RoomProtocolLimits.requireRosterSize(view.participants().size()));
    for (LobbyParticipantView player : view.participants()) {
      buf.writeUUID(player.playerId());
      buf.writeUtf(player.name());
      // writeEnum sends the constant's ordinal as a VarInt, so JoinState must keep the same
      // constant order on both ends.
      buf.writeEnum(player.state());
      buf.writeBoolean(player.online());
      buf.writeBoolean(player.included());
    }
    buf.writeVarInt(view.maps().size());
    for (MatchSetupMapView map : view.maps()) {
      buf.writeUtf(map.id());
      buf.writeUtf(map.displayName());
      buf.writeVarInt(map.playerSlots());
      buf.writeVarInt(map.executionPositions());
      buf.writeBoolean(map.compatible());
      // Each map's issue list is written inline right after that map's own fields, before the next
      // map starts.
      writeIssues(buf, map.issues());
    }
    // The room-level issues follow only after all maps, using the same issue layout as the per-map
    // lists.
    writeIssues(buf, view.issues());
    buf.writeEnum(view.locatorBarMode());
    buf.writeEnum(view.defaultLocatorBarMode());
    buf.writeBoolean(view.locatorBarOverridden());
  }

  private static MatchSetupView read(RegistryFriendlyByteBuf buf) {
    long revision = buf.readLong();
    // Java evaluates constructor arguments left to right, so these reads consume the preset id,
    // the seven roster counts and the validity flag in exactly the order write emitted them.
    MatchSetupRosterView roster = new MatchSetupRosterView(
      buf.readNullable(FriendlyByteBuf::readUtf),
      buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
      buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    String selected = buf.readNullable(FriendlyByteBuf::readUtf);
    int total = buf.readVarInt();
    int timing = buf.readVarInt();
    int rules = buf.readVarInt();
    int advanced = buf.readVarInt();
    int role = buf.readVarInt();
    // The same bound applies as on write. For example, a declared count of 5000 exceeds 4096 and
    // throws before the ArrayList is sized.
    int participantCount = RoomProtocolLimits.requireRosterSize(buf.readVarInt());
    List<LobbyParticipantView> participants = new ArrayList<>(participantCount);
    for (int i = 0; i < participantCount; i++) {
      participants.add(new LobbyParticipantView(buf.readUUID(), buf.readUtf(), buf.readEnum(JoinState.class), buf.readBoolean(), buf.readBoolean()));
    }
    int count = size(buf);
    List<MatchSetupMapView> maps = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      maps.add(new MatchSetupMapView(buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), readIssues(buf)));
    }
    // The room issue list and the three locator bar fields are read inside the argument list,
    // again relying on left-to-right evaluation after every map has been consumed.
    return new MatchSetupView(revision, roster, selected, total, timing, rules, advanced, role, participants, maps, readIssues(buf),
      buf.readEnum(LocatorBarMode.class), buf.readEnum(LocatorBarMode.class), buf.readBoolean());
  }

  /**
   * Writes the issue count, then for each issue its severity, code, path, destination and a
   * counted list of string arguments. Both the issue count and each argument count are held to
   * MAX_ROSTER.
   */
  public static void writeIssues(RegistryFriendlyByteBuf buf, List<MatchSetupIssueView> issues) {
    buf.writeVarInt(RoomProtocolLimits.requireRosterSize(issues.size()));
    for (MatchSetupIssueView issue : issues) {
      buf.writeEnum(issue.severity());
      buf.writeUtf(issue.code());
      buf.writeUtf(issue.path());
      buf.writeEnum(issue.destination());
      buf.writeVarInt(RoomProtocolLimits.requireRosterSize(issue.arguments().size()));
      issue.arguments().forEach(buf::writeUtf);
    }
  }

  /**
   * Reads the layout that writeIssues produces and returns it through List.copyOf as an
   * unmodifiable list.
   */
  public static List<MatchSetupIssueView> readIssues(RegistryFriendlyByteBuf buf) {
    int count = size(buf);
    List<MatchSetupIssueView> issues = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      IssueSeverity severity = buf.readEnum(IssueSeverity.class);
      String code = buf.readUtf();
      String path = buf.readUtf();
      SetupIssueDestination destination = buf.readEnum(SetupIssueDestination.class);
      int argumentsCount = size(buf);
      List<String> arguments = new ArrayList<>(argumentsCount);
      for (int j = 0; j < argumentsCount; j++) {
        arguments.add(buf.readUtf());
      }
      issues.add(new MatchSetupIssueView(severity, code, path, destination, arguments));
    }
    return List.copyOf(issues);
  }

  /**
   * Reads a VarInt list length and accepts only 0 through MAX_ROSTER. A negative VarInt or a value
   * above 4096 throws IllegalArgumentException instead of sizing a list from it.
   */
  private static int size(RegistryFriendlyByteBuf buf) {
    int size = buf.readVarInt();
    if (size < 0 || size > RoomProtocolLimits.MAX_ROSTER) throw new IllegalArgumentException("Invalid match setup list size");
    return size;
  }
}
