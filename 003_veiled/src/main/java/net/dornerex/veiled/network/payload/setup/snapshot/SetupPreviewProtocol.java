/*
 * Defines the setup preview exchange. A Request wraps an ApplySetupPayload command with an edit
 * generation. A Result carries identifiers, revisions, optional roster, settings, book and
 * public-settings views, setting differences and an error key with arguments. Each codec writes
 * fields in a fixed wire order that its decoder reads back identically. The Result limits on error
 * arguments are enforced both when decoding and in the compact constructor.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.network.codec.reference.BookReferenceViewCodec;
import net.dornerex.veiled.network.codec.reference.PublicMatchSettingsViewCodec;
import net.dornerex.veiled.network.codec.setup.GameSettingsViewCodec;
import net.dornerex.veiled.network.codec.setup.RosterSetupViewCodec;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetSettingDifferenceView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Holds only the nested payload types; the private constructor keeps it from being instantiated.
 */
public final class SetupPreviewProtocol {
  private SetupPreviewProtocol() {
  }

  public record Request(ApplySetupPayload command, long editGeneration) implements CustomPacketPayload {
    public static final Type<Request> TYPE = new Type<>(Veiled.id("preview_setup"));
    /**
     * The command goes through ApplySetupPayload's own codec first, then the generation as a
     * VarLong; the decoder reads in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((buf, request) -> {
      ApplySetupPayload.CODEC.encode(buf, request.command());
      buf.writeVarLong(request.editGeneration());
    }, buf -> new Request(ApplySetupPayload.CODEC.decode(buf), buf.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  public record Result(
      UUID epoch, UUID requestId, long editGeneration, long rosterRevision,
      GameSettingsView settings, RosterSetupView roster, BookReferenceView book,
      PublicMatchSettingsView publicSettings,
      List<MatchPresetSettingDifferenceView> differences,
      String errorKey, List<String> errorArguments) implements CustomPacketPayload {
    public static final Type<Result> TYPE =
        new Type<>(Veiled.id("setup_preview_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC =
        StreamCodec.of((buf, result) -> {
          buf.writeUUID(result.epoch());
          buf.writeUUID(result.requestId());
          buf.writeVarLong(result.editGeneration());
          buf.writeVarLong(result.rosterRevision());
          // Limits are given on write as well as read, so an over-long key fails when sending
          // rather than on the receiving side.
          buf.writeUtf(result.errorKey(), 256);
          // The constructor has already capped the list at 8 entries of at most 256 characters, so
          // the decoder's checks accept anything written here.
          buf.writeVarInt(result.errorArguments().size());
          for (String argument : result.errorArguments()) {
            buf.writeUtf(argument, 256);
          }
          // Each optional view is preceded by a presence flag. The wire order is roster, settings,
          // book, public settings, which differs from the record's component order; the decoder
          // must follow the wire order.
          buf.writeBoolean(result.roster() != null);
          if (result.roster() != null) {
            RosterSetupViewCodec.CODEC.encode(buf, result.roster());
          }
          buf.writeBoolean(result.settings() != null);
          if (result.settings() != null) {
            GameSettingsViewCodec.CODEC.encode(buf, result.settings());
          }
          buf.writeBoolean(result.book() != null);
          if (result.book() != null) {
            BookReferenceViewCodec.CODEC.encode(buf, result.book());
          }
          buf.writeBoolean(result.publicSettings() != null);
          if (result.publicSettings() != null) {
            PublicMatchSettingsViewCodec.CODEC.encode(buf, result.publicSettings());
          }
          // Length limits here (128 for the ID, 512 for each value) match the decoder's reads. The
          // count itself is not checked on write.
          buf.writeVarInt(result.differences().size());
          for (MatchPresetSettingDifferenceView d : result.differences()) {
            buf.writeUtf(d.settingId(), 128);
            buf.writeUtf(d.currentValue(), 512);
            buf.writeUtf(d.proposedValue(), 512);
          }
        }, buf -> {
          UUID epoch = buf.readUUID();
          UUID request = buf.readUUID();
          long generation = buf.readVarLong();
          long rosterRevision = buf.readVarLong();
          String error = buf.readUtf(256);
          int argumentCount = buf.readVarInt();
          // The count is checked before the list is pre-sized, so a value such as 9, or a negative
          // one, throws before allocation.
          if (argumentCount < 0 || argumentCount > 8) {
            throw new IllegalArgumentException("Preview error argument limit");
          }
          List<String> arguments = new ArrayList<>(argumentCount);
          for (int i = 0; i < argumentCount; i++) {
            arguments.add(buf.readUtf(256));
          }
          RosterSetupView roster = buf.readBoolean() ? RosterSetupViewCodec.CODEC.decode(buf) : null;
          GameSettingsView settings = buf.readBoolean() ? GameSettingsViewCodec.CODEC.decode(buf) : null;
          BookReferenceView book = buf.readBoolean() ? BookReferenceViewCodec.CODEC.decode(buf) : null;
          PublicMatchSettingsView publicSettings = buf.readBoolean() ? PublicMatchSettingsViewCodec.CODEC.decode(buf) : null;
          int count = buf.readVarInt();
          // The bound is the catalog size, matching SetupPatch's limit of one change per setting.
          // A sender with more differences produces data the receiver rejects.
          if (count < 0 || count > GameSettingCatalog.all().size()) {
            throw new IllegalArgumentException("Invalid preview difference count");
          }
          List<MatchPresetSettingDifferenceView> differences = new ArrayList<>(count);
          for (int i = 0; i < count; i++) {
            differences.add(new MatchPresetSettingDifferenceView(
                buf.readUtf(128), buf.readUtf(512), buf.readUtf(512)));
          }
          // Arguments follow the record's component order (settings before roster), not the order
          // they were read.
          return new Result(
              epoch, request, generation, rosterRevision,
              settings, roster, book, publicSettings, differences, error, arguments);
        });

    public Result {
      // Immutable copies; a null list or element throws NullPointerException.
      differences = List.copyOf(differences);
      errorArguments = List.copyOf(errorArguments);
      // Repeats the decoder's limits so an oversized Result fails when it is built. For example,
      // nine arguments, or one of 257 characters, throws.
      if (errorArguments.size() > 8
          || errorArguments.stream().anyMatch(value -> value.length() > 256)) {
        throw new IllegalArgumentException("Preview error argument limit");
      }
    }

    /**
     * Convenience form for results with no error arguments, which delegates with an empty list.
     */
    public Result(
        UUID epoch, UUID requestId, long editGeneration,
        long rosterRevision, GameSettingsView settings, RosterSetupView roster,
        BookReferenceView book, PublicMatchSettingsView publicSettings,
        List<MatchPresetSettingDifferenceView> differences, String errorKey) {
      this(epoch, requestId, editGeneration, rosterRevision, settings, roster,
          book, publicSettings, differences, errorKey, List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }
}
