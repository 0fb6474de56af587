/*
 * Implemented by a GUI render state so it can take a texture lease.
 */
package net.dornerex.veiled.client.screen.widgets;

public interface GuiTextureLeaseHolder {
    void veiled$retainTexture(GuiTextureLease lease);
}
