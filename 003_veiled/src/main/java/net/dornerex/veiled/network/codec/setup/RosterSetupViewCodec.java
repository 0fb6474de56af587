/*
 * Serializes roster setup state through CODEC as a stream in a fixed order: revision, optional
 * source preset, player count, then counted lists of presets (each with its supported player
 * counts), archetype summaries, role entries and issues. Role payloads and issue translation
 * arguments are delegated to RolePublicViewCodec and TranslationArgumentsCodec, so those nested
 * formats sit inline between this codec's own fields. On read, every list length passes readSize
 * against RoomProtocolLimits.MAX_ROSTER. The one exception is issue subjects, which have a tighter
 * bound of 256 that is checked on both write and read.
 */
package net.dornerex.veiled.network.codec.setup;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.codec.common.TranslationArgumentsCodec;
import net.dornerex.veiled.network.codec.reference.RolePublicViewCodec;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueView;
import net.dornerex.veiled.network.view.setup.roster.RosterPresetOptionView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class RosterSetupViewCodec {
  private RosterSetupViewCodec() {
  }

  /**
   * Pairs write and read into one StreamCodec; the two must keep an identical field order for
   * decoding to line up.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, RosterSetupView> CODEC = StreamCodec.of(RosterSetupViewCodec::write, RosterSetupViewCodec::read);

  private static void write(RegistryFriendlyByteBuf buffer, RosterSetupView view) {
    // The revision is a VarLong here, unlike the fixed long in the match setup codec, so small
    // revisions take fewer bytes.
    buffer.writeVarLong(view.revision());
    // A presence flag is written by hand: true followed by the string, or false alone, which read
    // turns back into null.
    buffer.writeBoolean(view.sourcePresetId() != null);
    if (view.sourcePresetId() != null) {
      buffer.writeUtf(view.sourcePresetId());
    }
    buffer.writeVarInt(view.playerCount());
    buffer.writeVarInt(view.presets().size());
    for (RosterPresetOptionView preset : view.presets()) {
      buffer.writeUtf(preset.id());
      buffer.writeBoolean(preset.supportsCurrentPlayerCount());
      buffer.writeVarInt(preset.supportedPlayerCounts().size());
      // Each supported player count follows as its own VarInt after the list size.
      for (int count : preset.supportedPlayerCounts()) {
        buffer.writeVarInt(count);
      }
    }
    buffer.writeVarInt(view.archetypes().size());
    for (RoleSetupArchetypeView summary : view.archetypes()) {
      buffer.writeUtf(summary.archetype());
      buffer.writeVarInt(summary.configuredCount());
      buffer.writeVarInt(summary.enabledCandidates());
    }
    buffer.writeVarInt(view.roles().size());
    for (RoleSetupEntryView entry : view.roles()) {
      // The role is written inline by RolePublicViewCodec and the three flags follow directly
      // after it. The role codec's read must therefore consume exactly the bytes its write
      // produced, or these booleans are read from the wrong position.
      RolePublicViewCodec.write(buffer, entry.role());
      buffer.writeBoolean(entry.enabled());
      buffer.writeBoolean(entry.impossible());
      buffer.writeBoolean(entry.guaranteed());
    }
    buffer.writeVarInt(view.issues().size());
    for (RoleSetupIssueView issue : view.issues()) {
      buffer.writeEnum(issue.severity());
      buffer.writeUtf(issue.code());
      TranslationArgumentsCodec.write(buffer, issue.arguments());
      // Subjects are capped at 256, far below MAX_ROSTER. The cap is checked before the count is
      // written, so an issue whose subjects the reader would reject throws here instead of being
      // sent.
      if (issue.affectedPublicRoleIds().size() > 256) {
        throw new IllegalArgumentException("Too many issue subjects");
      }
      buffer.writeVarInt(issue.affectedPublicRoleIds().size());
      issue.affectedPublicRoleIds().forEach(buffer::writeUtf);
    }
  }

  private static RosterSetupView read(RegistryFriendlyByteBuf buffer) {
    long revision = buffer.readVarLong();
    // Decodes the presence flag written above: a true flag is followed by the id, and a false flag
    // yields null.
    String presetId = buffer.readBoolean() ? buffer.readUtf() : null;
    int playerCount = buffer.readVarInt();
    // The name only labels the exception message. For example, a preset count of 5000 throws with
    // "Invalid role setup preset size: 5000".
    int presetCount = readSize(buffer, "preset");
    List<RosterPresetOptionView> presets = new ArrayList<>(presetCount);
    for (int index = 0; index < presetCount; index++) {
      String id = buffer.readUtf();
      boolean supportsCurrentPlayerCount = buffer.readBoolean();
      int countSize = readSize(buffer, "supported player count");
      List<Integer> supportedPlayerCounts = new ArrayList<>(countSize);
      for (int count = 0; count < countSize; count++) {
        supportedPlayerCounts.add(buffer.readVarInt());
      }
      presets.add(new RosterPresetOptionView(id, supportsCurrentPlayerCount, supportedPlayerCounts));
    }
    int archetypeCount = readSize(buffer, "archetype");
    List<RoleSetupArchetypeView> archetypes = new ArrayList<>(archetypeCount);
    for (int index = 0; index < archetypeCount; index++) {
      archetypes.add(new RoleSetupArchetypeView(buffer.readUtf(), buffer.readVarInt(), buffer.readVarInt()));
    }
    int roleCount = readSize(buffer, "role");
    List<RoleSetupEntryView> roles = new ArrayList<>(roleCount);
    for (int index = 0; index < roleCount; index++) {
      // Left-to-right argument evaluation reads the role first, then enabled, impossible and
      // guaranteed, which matches the write order.
      roles.add(new RoleSetupEntryView(RolePublicViewCodec.read(buffer),
        buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()));
    }
    int issueCount = readSize(buffer, "issue");
    List<RoleSetupIssueView> issues = new ArrayList<>(issueCount);
    for (int index = 0; index < issueCount; index++) {
      RoleSetupIssueSeverity severity = buffer.readEnum(RoleSetupIssueSeverity.class);
      String code = buffer.readUtf();
      List<String> arguments = TranslationArgumentsCodec.read(buffer);
      // The subject count is checked here rather than through readSize because its limit is 256,
      // not MAX_ROSTER. For example, a count of 300 passes readSize's range but throws here.
      int subjectCount = buffer.readVarInt();
      if (subjectCount < 0 || subjectCount > 256) {
        throw new IllegalArgumentException("Invalid issue subject count: " + subjectCount);
      }
      List<String> subjects = new ArrayList<>(subjectCount);
      for (int subject = 0; subject < subjectCount; subject++) {
        subjects.add(buffer.readUtf());
      }
      issues.add(new RoleSetupIssueView(severity, code, arguments, subjects));
    }
    // The lists built above are passed as they are, with no copy made in this method.
    return new RosterSetupView(revision, presetId, playerCount, presets, archetypes, roles, issues);
  }

  /**
   * Accepts 0 through 4096 inclusive. A negative VarInt or any larger value throws, and the
   * message names which list was out of range.
   */
  private static int readSize(RegistryFriendlyByteBuf buffer, String name) {
    int size = buffer.readVarInt();
    if (size < 0 || size > RoomProtocolLimits.MAX_ROSTER) {
      throw new IllegalArgumentException("Invalid role setup " + name + " size: " + size);
    }
    return size;
  }
}
