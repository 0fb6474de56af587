/*
 * Serializes an EditorSaveProgress to a registry-aware buffer and rebuilds it from one. Read must
 * consume the fields in exactly the order write emits them. The nullable committed revision
 * travels behind a presence flag.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.UUID;

import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class EditorSaveProgressCodec {

    private EditorSaveProgressCodec() {
    }

    public static void write(RegistryFriendlyByteBuf buffer, EditorSaveProgress value) {
        buffer.writeUUID(value.operationId());
        buffer.writeVarLong(value.sequence());
        buffer.writeEnum(value.purpose());
        buffer.writeEnum(value.origin());
        buffer.writeEnum(value.phase());
        buffer.writeEnum(value.outcome());
        buffer.writeEnum(value.finalization());
        // The committed revision is a boxed Long that may be null, so a boolean goes first to tell
        // the reader whether a var-long follows.
        buffer.writeBoolean(value.committedRevision() != null);
        if (value.committedRevision() != null) {
            buffer.writeVarLong(value.committedRevision());
        }
    }

    public static EditorSaveProgress read(RegistryFriendlyByteBuf buffer) {
        UUID operation = buffer.readUUID();
        var sequence = buffer.readVarLong();
        var purpose = buffer.readEnum(EditorSaveProgress.Purpose.class);
        var origin = buffer.readEnum(EditorSaveProgress.Origin.class);
        var phase = buffer.readEnum(EditorSaveProgress.Phase.class);
        var outcome = buffer.readEnum(EditorSaveProgress.Outcome.class);
        var finalization = buffer.readEnum(EditorSaveProgress.Finalization.class);
        // A false flag yields null rather than zero, which keeps "no committed revision" distinct
        // from revision 0.
        Long revision = buffer.readBoolean() ? buffer.readVarLong() : null;
        return new EditorSaveProgress(operation, sequence, purpose, origin, phase, outcome, finalization, revision);
    }
}
