// Stand-in for the Minecraft client's WidgetSprites (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

/** The sprites of a widget by enabled and focused state. */
public record WidgetSprites(Identifier enabled, Identifier disabled, Identifier enabledFocused, Identifier disabledFocused) {
    public WidgetSprites(Identifier sprite) {
        this(sprite, sprite, sprite, sprite);
    }

    public Identifier get(boolean enabled, boolean focused) {
        return enabled ? focused ? enabledFocused : this.enabled : focused ? disabledFocused : disabled;
    }
}
