/*
 * Writes one RolePublicView as seven strings followed by three var-ints, and reads it back in the
 * same order. The order matches the record constructor's parameter order.
 */
package net.dornerex.veiled.network;

import net.dornerex.veiled.network.view.RolePublicView;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class RolePublicViewCodec {

    private RolePublicViewCodec() {
    }

    public static void write(RegistryFriendlyByteBuf buffer, RolePublicView value) {
        buffer.writeUtf(value.id());
        buffer.writeUtf(value.name());
        buffer.writeUtf(value.timing());
        buffer.writeUtf(value.ability());
        buffer.writeUtf(value.afterDeath());
        buffer.writeUtf(value.team());
        buffer.writeUtf(value.archetype());
        buffer.writeVarInt(value.complexity());
        buffer.writeVarInt(value.stability());
        buffer.writeVarInt(value.mimicry());
    }

    /**
     * Reads must follow write's field order exactly. Swapping any two readUtf calls would silently
     * put values in the wrong fields.
     */
    public static RolePublicView read(RegistryFriendlyByteBuf buffer) {
        return new RolePublicView(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(),
                buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }
}
