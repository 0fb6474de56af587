// Stand-in for Fabric API's creative tab entries (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.Item;

/** The items a creative tab lists; a modify callback adds to it. */
public interface FabricCreativeModeTabOutput {
    void accept(Item item);
}
