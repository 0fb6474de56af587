/*
 * Writes a public role view as seven strings, three var-int scores and its rule concepts, then
 * reads them back in the same order into the RolePublicView constructor. BookReferenceViewCodec
 * calls each method once per role entry.
 */
package net.dornerex.veiled.network.codec.reference;

import net.dornerex.veiled.network.codec.common.RuleConceptCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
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
        // Concepts go last and are handled by RuleConceptCodec, so its format extends this one.
        RuleConceptCodec.write(buffer, value.concepts());
    }

    public static RolePublicView read(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the seven readUtf calls fill the string fields
        // in write's order, from id through archetype.
        return new RolePublicView(
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                RuleConceptCodec.read(buffer)
        );
    }
}
