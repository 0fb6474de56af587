/*
 * Serializes the game settings view as revision, map id, setting entries and config issues, and
 * reads them back in that order. An optional override is sent as a presence flag, followed by the
 * value only when there is one. On read, every list size is limited to 128, including each issue's
 * argument list; the writer does not check sizes.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.view.GameConfigIssueView;
import net.dornerex.veiled.network.view.GameSettingEntryView;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class GameSettingsViewCodec {
    private GameSettingsViewCodec() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, GameSettingsView> CODEC =
            StreamCodec.of(GameSettingsViewCodec::write, GameSettingsViewCodec::read);

    private static void write(RegistryFriendlyByteBuf buf, GameSettingsView view) {
        // The revision takes a fixed eight bytes here, unlike the varlong in the book codec, and
        // both sides must agree on this.
        buf.writeLong(view.revision());
        buf.writeUtf(view.mapId());
        buf.writeVarInt(view.settings().size());
        for (GameSettingEntryView entry : view.settings()) {
            buf.writeUtf(entry.id());
            buf.writeUtf(entry.mapDefault());
            // The flag is needed because writeUtf cannot write null; every other string in the
            // entry must be non-null.
            buf.writeBoolean(entry.overrideValue() != null);
            if (entry.overrideValue() != null) buf.writeUtf(entry.overrideValue());
            buf.writeUtf(entry.effectiveValue());
            // These three strings must be read in the same order: type, input value, then
            // map-default input value.
            buf.writeUtf(entry.type()); buf.writeUtf(entry.inputValue()); buf.writeUtf(entry.mapDefaultInputValue());
        }
        buf.writeVarInt(view.issues().size());
        for (GameConfigIssueView issue : view.issues()) {
            buf.writeUtf(issue.code()); buf.writeUtf(issue.settingId()); buf.writeVarInt(issue.arguments().size());
            issue.arguments().forEach(buf::writeUtf);
        }
    }

    private static GameSettingsView read(RegistryFriendlyByteBuf buf) {
        long revision = buf.readLong();
        String mapId = buf.readUtf();
        int count = size(buf);
        List<GameSettingEntryView> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the flag is read before the optional
            // override and each readUtf matches its written field.
            entries.add(new GameSettingEntryView(
                    buf.readUtf(), buf.readUtf(), buf.readBoolean() ? buf.readUtf() : null, buf.readUtf(),
                    buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        int issueCount = size(buf);
        List<GameConfigIssueView> issues = new ArrayList<>(issueCount);
        for (int i = 0; i < issueCount; i++) {
            String code = buf.readUtf();
            String settingId = buf.readUtf();
            int argumentCount = size(buf);
            List<String> arguments = new ArrayList<>(argumentCount);
            for (int j = 0; j < argumentCount; j++) arguments.add(buf.readUtf());
            issues.add(new GameConfigIssueView(code, settingId, arguments));
        }
        return new GameSettingsView(revision, mapId, entries, issues);
    }

    /**
     * Any size from 0 through 128 passes; a size of 129 or a negative varint throws before a list
     * is allocated.
     */
    private static int size(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        if (size < 0 || size > 128) throw new IllegalArgumentException("Invalid settings list size");
        return size;
    }
}
