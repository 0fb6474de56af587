// Stand-in for the Minecraft client's NarratableEntry (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.narration;

/** Something the narrator can describe. */
public interface NarratableEntry {
    NarrationPriority narrationPriority();

    void updateNarration(NarrationElementOutput output);

    enum NarrationPriority {
        NONE, HOVERED, FOCUSED
    }
}
