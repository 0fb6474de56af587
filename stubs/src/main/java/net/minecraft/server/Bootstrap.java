// Stand-in for Minecraft's Bootstrap (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Fills the built-in registries once, before anything reads them. */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Loading each holder class registers its entries.
        BuiltInRegistries.BLOCK.key();
        Blocks.AIR.defaultBlockState();
        Items.SPYGLASS.getDescriptionId();
        DataComponents.DAMAGE.codec();
        SoundEvents.BOOK_PAGE_TURN.location();
        Attributes.ENTITY_INTERACTION_RANGE.value();
    }
}
