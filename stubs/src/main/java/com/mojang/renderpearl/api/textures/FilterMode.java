// Stand-in for Minecraft's renderpearl FilterMode (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    LINEAR
}
