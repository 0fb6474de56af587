// Stand-in for the Minecraft client's OitStage (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.oit;

/** The passes of order-independent transparency. */
public enum OitStage {
    DEPTH_BOUNDS, TRANSMITTANCE, ACCUMULATE
}
