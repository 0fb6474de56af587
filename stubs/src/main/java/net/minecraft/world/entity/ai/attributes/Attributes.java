// Stand-in for Minecraft's Attributes (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The attributes this mod reads. */
public final class Attributes {
    /** How far a player reaches entities, in blocks. */
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            Identifier.withDefaultNamespace("entity_interaction_range"),
            new Attribute("attribute.name.entity_interaction_range", 3.0, true));
    /** How far a player reaches blocks, in blocks. */
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            Identifier.withDefaultNamespace("block_interaction_range"),
            new Attribute("attribute.name.block_interaction_range", 4.5, true));

    private Attributes() {
    }
}
