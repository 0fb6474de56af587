// Stand-in for the Minecraft client's LanguageManager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.resources.language;

/** The selected language code. */
public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }
}
