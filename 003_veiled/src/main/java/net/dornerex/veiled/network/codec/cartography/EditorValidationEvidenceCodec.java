/*
 * Writes and reads validation evidence attached to a page of editor issues. The caller supplies
 * the page length, issueCount, on both sides instead of encoding it. The layout is a presence
 * flag, the current stamp, report identity and page counters, a per-pass coverage map, then one
 * source pass and one ambiguity flag per issue. The reader bounds-checks the page and the coverage
 * count and rejects repeated passes. Each stamp is three var-longs in draft, world, cartography
 * order.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;

import net.dornerex.veiled.map.authoring.diagnostic.EditorValidationEvidence;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationStamp;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class EditorValidationEvidenceCodec {

    private EditorValidationEvidenceCodec() {
    }

    public static void write(RegistryFriendlyByteBuf buffer, EditorValidationEvidence evidence, int issueCount) {
        // Evidence is sent only when it has exactly one source per issue and a non-negative draft
        // revision. Otherwise only false is written, and the reader returns EMPTY.
        var present = evidence.sources().size() == issueCount && evidence.current().draftRevision() >= 0;
        buffer.writeBoolean(present);
        if (!present) return;
        stamp(buffer, evidence.current());
        buffer.writeVarLong(evidence.positionalGeneration());
        buffer.writeUUID(evidence.reportId());
        buffer.writeVarInt(evidence.offset());
        buffer.writeVarInt(evidence.total());
        buffer.writeVarInt(evidence.errors());
        buffer.writeVarInt(evidence.warnings());
        buffer.writeVarInt(evidence.completed().size());
        evidence.completed().forEach((pass, value) -> {
            buffer.writeEnum(pass);
            stamp(buffer, value);
        });
        evidence.sources().forEach(buffer::writeEnum);
        // The ambiguous set is flattened to one boolean per issue position. Indices outside 0 to
        // issueCount - 1 are not carried.
        for (var index = 0; index < issueCount; index++) {
            buffer.writeBoolean(evidence.ambiguous().contains(index));
        }
    }

    public static EditorValidationEvidence read(RegistryFriendlyByteBuf buffer, int issueCount) {
        if (!buffer.readBoolean()) return EditorValidationEvidence.EMPTY;
        var current = stamp(buffer);
        var positionalGeneration = buffer.readVarLong();
        var reportId = buffer.readUUID();
        var offset = buffer.readVarInt();
        var total = buffer.readVarInt();
        var errors = buffer.readVarInt();
        var warnings = buffer.readVarInt();
        // The page must fit inside the total. For example, offset 40 with total 50 allows at most
        // 10 issues, and issueCount 11 fails because 11 > 50 - 40. The earlier checks guarantee
        // that total - offset is non-negative.
        if (offset < 0 || total < 0 || offset > total || issueCount > total - offset || errors < 0 || warnings < 0) {
            throw new IllegalArgumentException("Invalid validation page");
        }
        var size = buffer.readVarInt();
        // No more entries than there are ValidationPass constants can be distinct, so a larger
        // count is rejected before the loop.
        if (size < 0 || size > ValidationPass.values().length) {
            throw new IllegalArgumentException("Invalid validation coverage count");
        }
        var completed = new EnumMap<ValidationPass, ValidationStamp>(ValidationPass.class);
        for (var index = 0; index < size; index++) {
            var pass = buffer.readEnum(ValidationPass.class);
            // EnumMap.put returns the previous value, so a non-null result means the same pass
            // appeared twice in the stream.
            if (completed.put(pass, stamp(buffer)) != null) {
                throw new IllegalArgumentException("Duplicate validation pass");
            }
        }
        var sources = new ArrayList<ValidationPass>(issueCount);
        for (var index = 0; index < issueCount; index++) {
            sources.add(buffer.readEnum(ValidationPass.class));
        }
        var ambiguous = new HashSet<Integer>();
        for (var index = 0; index < issueCount; index++) {
            if (buffer.readBoolean()) ambiguous.add(index);
        }
        return new EditorValidationEvidence(
                current, completed, sources, positionalGeneration,
                reportId, offset, total, errors, warnings, ambiguous
        );
    }

    private static void stamp(RegistryFriendlyByteBuf buffer, ValidationStamp stamp) {
        buffer.writeVarLong(stamp.draftRevision());
        buffer.writeVarLong(stamp.worldRevision());
        buffer.writeVarLong(stamp.cartographyRevision());
    }

    private static ValidationStamp stamp(RegistryFriendlyByteBuf buffer) {
        return new ValidationStamp(
                buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong()
        );
    }
}
