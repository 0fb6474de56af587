// Stand-in for the Minecraft client's AvatarRenderer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Avatar;

/** Draws players and mannequins; decides whether a name tag shows. */
public class AvatarRenderer {
    private static final double NAME_RANGE = 64.0D;

    /** A name shows with the hud visible, off the camera entity and within range (distance squared). */
    protected boolean shouldShowName(Avatar avatar, double distanceToCameraSq) {
        Minecraft minecraft = Minecraft.getInstance();
        return !minecraft.gui.hud.isHidden() && avatar != minecraft.getCameraEntity()
                && distanceToCameraSq < NAME_RANGE * NAME_RANGE;
    }
}
