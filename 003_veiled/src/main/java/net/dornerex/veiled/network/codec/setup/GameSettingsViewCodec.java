/*
 * Turns a game settings view into bytes for the network and back again. Write and read must handle
 * the fields in the same order: a revision, a map id, the setting entries and then the config
 * issues. Each list is preceded by its length as a VarInt. On read, every list length goes through
 * size before any list is allocated.
 */
package net.dornerex.veiled.network.codec.setup;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.view.setup.settings.GameConfigIssueView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingEntryView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class GameSettingsViewCodec {

    private GameSettingsViewCodec() {
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, GameSettingsView> CODEC =
        StreamCodec.of(GameSettingsViewCodec::write, GameSettingsViewCodec::read);

    private static void write(RegistryFriendlyByteBuf buf, GameSettingsView view) {
        buf.writeLong(view.revision());
        buf.writeUtf(view.mapId());
        buf.writeVarInt(view.settings().size());
        for (var entry : view.settings()) {
            buf.writeUtf(entry.id());
            buf.writeUtf(entry.mapDefault());
            // A presence flag lets a null override be sent; read reads the string only when this
            // flag is true, so both sides must stay in step.
            buf.writeBoolean(entry.overrideValue() != null);
            if (entry.overrideValue() != null) {
                buf.writeUtf(entry.overrideValue());
            }
            buf.writeUtf(entry.effectiveValue());
            buf.writeUtf(entry.type());
            buf.writeUtf(entry.inputValue());
            buf.writeUtf(entry.mapDefaultInputValue());
        }
        buf.writeVarInt(view.issues().size());
        for (var issue : view.issues()) {
            buf.writeUtf(issue.code());
            buf.writeUtf(issue.settingId());
            buf.writeVarInt(issue.arguments().size());
            // Each argument follows its count; read rebuilds the list one string at a time.
            issue.arguments().forEach(buf::writeUtf);
        }
    }

    private static GameSettingsView read(RegistryFriendlyByteBuf buf) {
        long revision = buf.readLong();
        String mapId = buf.readUtf();
        int count = size(buf);
        List<GameSettingEntryView> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the reads run in write order:
            // id, map default, optional override, effective, type, input, map default input.
            entries.add(new GameSettingEntryView(buf.readUtf(), buf.readUtf(), buf.readBoolean() ? buf.readUtf() : null,
                buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        int issueCount = size(buf);
        List<GameConfigIssueView> issues = new ArrayList<>(issueCount);
        for (int i = 0; i < issueCount; i++) {
            String code = buf.readUtf();
            String settingId = buf.readUtf();
            int argumentCount = size(buf);
            List<String> arguments = new ArrayList<>(argumentCount);
            for (int j = 0; j < argumentCount; j++) {
                arguments.add(buf.readUtf());
            }
            issues.add(new GameConfigIssueView(code, settingId, arguments));
        }
        return new GameSettingsView(revision, mapId, entries, issues);
    }

    // Reads a list length and rejects negative or oversized values from the wire.
    private static int size(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // A count of 129 or a negative value throws here, which keeps the capacity given to each
        // ArrayList at 128 or below.
        if (size < 0 || size > 128) {
            throw new IllegalArgumentException("Invalid settings list size");
        }
        return size;
    }

}
