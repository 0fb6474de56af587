// Stand-in for the Minecraft client's GameNarrator (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Keeps what was said aloud, in order; there is no speech output. */
public class GameNarrator {
    private final List<String> said = new ArrayList<>();

    public void saySystemNow(Component message) {
        said.add(message.getString());
    }
}
