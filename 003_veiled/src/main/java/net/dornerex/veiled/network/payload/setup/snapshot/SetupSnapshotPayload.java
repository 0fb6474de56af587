package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.GameSettingsViewCodec;
import net.dornerex.veiled.network.codec.setup.MatchSetupViewCodec;
import net.dornerex.veiled.network.codec.setup.RosterSetupViewCodec;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetOptionView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetSettingDifferenceView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A revision field must be non-negative: checked here for all four, and in the decoder for three
 * of them right after they are read.
 */
public record SetupSnapshotPayload(
    UUID roomEpoch, long configRevision, long editorContextRevision, long rosterRevision,
    UUID requestId, long revision, MatchSetupView matchSetup,
    RosterSetupView rosterSetup, GameSettingsView gameSettings,
    List<MatchPresetOptionView> matchPresets,
    boolean matchPresetLoadFailed) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<SetupSnapshotPayload> TYPE = new CustomPacketPayload.Type<>(Veiled.id("setup_snapshot_v3"));
  public static final UUID PUSH = new UUID(0L, 0L);

  public static final StreamCodec<RegistryFriendlyByteBuf, SetupSnapshotPayload> CODEC = StreamCodec.of(
      (buf, payload) -> {
        buf.writeUUID(payload.roomEpoch());
        buf.writeVarLong(payload.configRevision());
        buf.writeVarLong(payload.editorContextRevision());
        buf.writeVarLong(payload.rosterRevision());
        buf.writeUUID(payload.requestId());
        buf.writeVarLong(payload.revision());
        // Match and roster views are written with no presence flag, unlike game settings, so they
        // are expected for every snapshot.
        MatchSetupViewCodec.CODEC.encode(buf, payload.matchSetup());
        RosterSetupViewCodec.CODEC.encode(buf, payload.rosterSetup());
        buf.writeBoolean(payload.gameSettings() != null);
        if (payload.gameSettings() != null) {
          GameSettingsViewCodec.CODEC.encode(buf, payload.gameSettings());
        }
        buf.writeVarInt(payload.matchPresets().size());
        for (MatchPresetOptionView preset : payload.matchPresets()) {
          // Preset fields use the default string limit. Only mapId has a presence flag, so ID,
          // roster preset ID and error key are written directly.
          buf.writeUtf(preset.id());
          buf.writeUtf(preset.rosterPresetId());
          buf.writeBoolean(preset.mapId() != null);
          if (preset.mapId() != null) {
            buf.writeUtf(preset.mapId());
          }
          buf.writeBoolean(preset.supportsCurrentPlayerCount());
          buf.writeBoolean(preset.applicable());
          buf.writeUtf(preset.errorKey());
          buf.writeVarInt(preset.changes().size());
          // Neither the preset count nor the per-preset difference count is checked on write. More
          // than 4096 presets, or more than 256 differences in one preset, encode but fail on
          // decode.
          for (MatchPresetSettingDifferenceView change : preset.changes()) {
            buf.writeUtf(change.settingId());
            buf.writeUtf(change.currentValue());
            buf.writeUtf(change.proposedValue());
          }
        }
        buf.writeBoolean(payload.matchPresetLoadFailed());
      },
      buf -> {
        UUID epoch = buf.readUUID();
        long configRevision = buf.readVarLong();
        long editorRevision = buf.readVarLong();
        long rosterRevision = buf.readVarLong();
        // The decoder rejects negative counters early, before reading the views. The top-level
        // revision read below is checked later by the constructor.
        if (configRevision < 0L || editorRevision < 0L || rosterRevision < 0L) {
          throw new IllegalArgumentException("Negative setup revision");
        }
        UUID request = buf.readUUID();
        long revision = buf.readVarLong();
        MatchSetupView match = MatchSetupViewCodec.CODEC.decode(buf);
        RosterSetupView roster = RosterSetupViewCodec.CODEC.decode(buf);
        GameSettingsView settings = buf.readBoolean()
            ? GameSettingsViewCodec.CODEC.decode(buf)
            : null;
        int count = buf.readVarInt();
        // Both counts are bounded before the lists are pre-sized: presets to 0–4096 and each
        // preset's differences to 0–256.
        if (count < 0 || count > 4096) {
          throw new IllegalArgumentException("Invalid match preset count");
        }
        List<MatchPresetOptionView> presets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
          String id = buf.readUtf();
          String rosterId = buf.readUtf();
          String map = buf.readBoolean() ? buf.readUtf() : null;
          boolean supports = buf.readBoolean();
          boolean applicable = buf.readBoolean();
          String errorKey = buf.readUtf();
          int changeCount = buf.readVarInt();
          if (changeCount < 0 || changeCount > 256) {
            throw new IllegalArgumentException("Invalid match preset setting difference count");
          }
          java.util.List<MatchPresetSettingDifferenceView> changes = new java.util.ArrayList<>(changeCount);
          for (int j = 0; j < changeCount; j++) {
            changes.add(new MatchPresetSettingDifferenceView(
                buf.readUtf(), buf.readUtf(), buf.readUtf()));
          }
          presets.add(new MatchPresetOptionView(
              id, rosterId, map, supports, applicable, errorKey, changes));
        }
        // The failure flag is the last field on the wire, mirroring its position at the end of the
        // encoder.
        boolean presetLoadFailed = buf.readBoolean();
        return new SetupSnapshotPayload(
            epoch, configRevision, editorRevision, rosterRevision,
            request, revision, match, roster, settings,
            presets, presetLoadFailed);
      });

  public SetupSnapshotPayload {
    // Epoch and request ID must be present; null throws NullPointerException.
    Objects.requireNonNull(roomEpoch);
    Objects.requireNonNull(requestId);
    if (revision < 0L
        || configRevision < 0L
        || editorContextRevision < 0L
        || rosterRevision < 0L) {
      throw new IllegalArgumentException("Negative setup revision");
    }
    // Stores an immutable copy; a null list or element throws NullPointerException.
    matchPresets = List.copyOf(matchPresets);
  }

  @Override
  public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
