/*
 * Counts references to a GUI texture: the creator holds the first one, retain and release change
 * the count under the object's lock, and dropping to zero queues the retire action as a fenced
 * render task. retainFor passes the lease to a render state, which must implement
 * GuiTextureLeaseHolder or the cast fails.
 */
package net.dornerex.veiled.client.screen.widgets;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public final class GuiTextureLease {
    private final Runnable retire;
    private int references = 1;

    public GuiTextureLease(Runnable retire) {
        this.retire = retire;
    }

    public synchronized void retain() {
        if (references == 0) {
            throw new IllegalStateException("Texture already retired");
        }
        references++;
    }

    public synchronized void release() {
        if (references == 0) {
            throw new IllegalStateException("Texture already retired");
        }
        if (--references == 0) {
            RenderSystem.queueFencedTask(retire);
        }
    }

    public void retainFor(GuiRenderState state) {
        ((GuiTextureLeaseHolder) state).veiled$retainTexture(this);
    }
}
