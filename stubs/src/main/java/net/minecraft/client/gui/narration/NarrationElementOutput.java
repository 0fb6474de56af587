// Stand-in for the Minecraft client's NarrationElementOutput (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a narratable entry says. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
