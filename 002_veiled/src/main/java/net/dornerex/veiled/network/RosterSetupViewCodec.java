/*
 * Serializes a roster setup view to a registry-aware buffer and back in one fixed order: revision,
 * an optional source preset id, player count, then count-prefixed lists of presets (each with its
 * own list of supported counts), archetype summaries, role entries and issues. write and read
 * mirror each other step by step, so any field added, dropped or moved in one must change the same
 * way in the other. Role entries and issue arguments are handed to RolePublicViewCodec and
 * TranslationArgumentsCodec, whose layouts are part of this one. On read, every list count passes
 * through readSize before a list is allocated.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.view.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.RoleSetupEntryView;
import net.dornerex.veiled.network.view.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.RoleSetupIssueView;
import net.dornerex.veiled.network.view.RosterPresetOptionView;
import net.dornerex.veiled.network.view.RosterSetupView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class RosterSetupViewCodec {

    private RosterSetupViewCodec() {
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RosterSetupView> CODEC = StreamCodec.of(RosterSetupViewCodec::write, RosterSetupViewCodec::read);

    private static void write(RegistryFriendlyByteBuf buffer, RosterSetupView view) {
        buffer.writeVarLong(view.revision());
        // A presence flag comes first because writeUtf cannot carry null; a null id writes only
        // false, and read turns false back into null.
        buffer.writeBoolean(view.sourcePresetId() != null);
        if (view.sourcePresetId() != null) {
            buffer.writeUtf(view.sourcePresetId());
        }
        buffer.writeVarInt(view.playerCount());
        buffer.writeVarInt(view.presets().size());
        for (RosterPresetOptionView preset : view.presets()) {
            buffer.writeUtf(preset.id());
            buffer.writeBoolean(preset.supportsCurrentPlayerCount());
            // Each preset carries its own count-prefixed list, so presets with different numbers
            // of supported counts line up on read.
            buffer.writeVarInt(preset.supportedPlayerCounts().size());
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
            // The role's bytes are laid out by RolePublicViewCodec, and the three flags follow in
            // the order read passes them to the entry constructor.
            RolePublicViewCodec.write(buffer, entry.role());
            buffer.writeBoolean(entry.enabled());
            buffer.writeBoolean(entry.impossible());
            buffer.writeBoolean(entry.guaranteed());
        }
        buffer.writeVarInt(view.issues().size());
        for (RoleSetupIssueView issue : view.issues()) {
            // writeEnum sends the constant's ordinal, so reordering the RoleSetupIssueSeverity
            // constants changes which severity a client decodes.
            buffer.writeEnum(issue.severity());
            buffer.writeUtf(issue.code());
            TranslationArgumentsCodec.write(buffer, issue.arguments());
        }
    }

    private static RosterSetupView read(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        // Reads the flag first and the string only when it is true, giving back null for an absent
        // preset id.
        String presetId = buffer.readBoolean() ? buffer.readUtf() : null;
        int playerCount = buffer.readVarInt();
        int presetCount = readSize(buffer, "preset");
        List<RosterPresetOptionView> presets = new ArrayList<>(presetCount);
        for (int index = 0; index < presetCount; index++) {
            String id = buffer.readUtf();
            boolean supportsCurrentPlayerCount = buffer.readBoolean();
            int countSize = readSize(buffer, "supported player count");
            List<Integer> supportedPlayerCounts = new ArrayList<>(countSize);
            for (int count = 0; count < countSize; count++) {
                // Counts are read as varints into boxed Integers in the order they were written,
                // keeping the supported list in its sent order.
                supportedPlayerCounts.add(buffer.readVarInt());
            }
            presets.add(new RosterPresetOptionView(id, supportsCurrentPlayerCount, supportedPlayerCounts));
        }
        int archetypeCount = readSize(buffer, "archetype");
        List<RoleSetupArchetypeView> archetypes = new ArrayList<>(archetypeCount);
        for (int index = 0; index < archetypeCount; index++) {
            // Java evaluates constructor arguments left to right, so the string and the two
            // varints are consumed as archetype, configured count, enabled candidates, the order
            // write used.
            archetypes.add(new RoleSetupArchetypeView(buffer.readUtf(), buffer.readVarInt(), buffer.readVarInt()));
        }
        int roleCount = readSize(buffer, "role");
        List<RoleSetupEntryView> roles = new ArrayList<>(roleCount);
        for (int index = 0; index < roleCount; index++) {
            // The role is decoded first, then enabled, impossible and guaranteed, relying on
            // left-to-right argument evaluation to match write.
            roles.add(new RoleSetupEntryView(
                RolePublicViewCodec.read(buffer),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
            ));
        }
        int issueCount = readSize(buffer, "issue");
        List<RoleSetupIssueView> issues = new ArrayList<>(issueCount);
        for (int index = 0; index < issueCount; index++) {
            issues.add(new RoleSetupIssueView(
                buffer.readEnum(RoleSetupIssueSeverity.class),
                buffer.readUtf(),
                TranslationArgumentsCodec.read(buffer)
            ));
        }
        return new RosterSetupView(revision, presetId, playerCount, presets, archetypes, roles, issues);
    }

    /**
     * Rejects a negative varint and any count above 4096 before ArrayList preallocates, so a count
     * of 5000 for presets fails with "Invalid role setup preset size: 5000" instead of building a
     * huge list.
     */
    private static int readSize(RegistryFriendlyByteBuf buffer, String name) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 4096) {
            throw new IllegalArgumentException("Invalid role setup " + name + " size: " + size);
        }
        return size;
    }
}
