// Stand-in for the Minecraft client's RenderType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.rendertype;

/** How submitted geometry is drawn. */
public record RenderType(String name) {
}
