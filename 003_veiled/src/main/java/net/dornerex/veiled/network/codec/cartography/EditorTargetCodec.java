/*
 * Encodes an EditorTarget as its kind, followed by a var-int index only when that kind reports
 * indexed(). Decoding fills in index 0 for kinds that are not indexed.
 */
package net.dornerex.veiled.network.codec.cartography;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class EditorTargetCodec {

    private EditorTargetCodec() {
    }

    public static void write(RegistryFriendlyByteBuf buffer, EditorTarget target) {
        buffer.writeEnum(target.kind());
        // The reader branches on the same indexed() check, so both sides must agree on it for the
        // stream to stay aligned.
        if (target.kind().indexed()) buffer.writeVarInt(target.index());
    }

    public static EditorTarget read(RegistryFriendlyByteBuf buffer) {
        var kind = buffer.readEnum(EditorTargetKind.class);
        return new EditorTarget(kind, kind.indexed() ? buffer.readVarInt() : 0);
    }
}
