// Stand-in for Minecraft's MenuType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.inventory;

/** A kind of container menu; registered so both sides agree on it. */
public class MenuType<T extends AbstractContainerMenu> {
    protected MenuType() {
    }
}
