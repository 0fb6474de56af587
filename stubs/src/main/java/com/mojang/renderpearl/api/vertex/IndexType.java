// Stand-in for Minecraft's renderpearl IndexType (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.vertex;

public enum IndexType {
    INT
}
