/*
 * Draws the hotbar background, the highlight over the selected slot and the offhand frame on the
 * side chosen by the main arm, using positions from HotbarLayout.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

final class HotbarRenderer {
    /**
     * The bar and offhand frames are this mod's sprites, while the selection highlight is the
     * standard Minecraft one.
     */
    private static final Identifier HOTBAR = Identifier.fromNamespaceAndPath("veiled", "hud/hotbar");
    private static final Identifier HOTBAR_SELECTION =
            Identifier.fromNamespaceAndPath("minecraft", "hud/hotbar_selection");
    private static final Identifier OFFHAND_LEFT =
            Identifier.fromNamespaceAndPath("veiled", "hud/hotbar_offhand_left");
    private static final Identifier OFFHAND_RIGHT =
            Identifier.fromNamespaceAndPath("veiled", "hud/hotbar_offhand_right");

    private HotbarRenderer() {}

    static void extract(GuiGraphicsExtractor graphics, Player player, int screenX, int screenY) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, screenX, screenY, HotbarLayout.WIDTH, HotbarLayout.HEIGHT);
        // The 24 by 23 highlight starts one pixel up and left of the slot cell; selected slot 3
        // puts it at screenX + 59.
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                HOTBAR_SELECTION,
                screenX - 1 + player.getInventory().getSelectedSlot() * HotbarLayout.SLOT_SIZE,
                screenY - 1,
                24,
                23);

        HumanoidArm mainArm = player.getMainArm();
        // The sprite variant matches the side that offhandFrameX picks.
        Identifier offhand = HotbarLayout.offhandOnLeft(mainArm) ? OFFHAND_LEFT : OFFHAND_RIGHT;
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                offhand,
                screenX + HotbarLayout.offhandFrameX(mainArm),
                screenY + HotbarLayout.offhandFrameY(),
                HotbarLayout.OFFHAND_FRAME_WIDTH,
                HotbarLayout.OFFHAND_FRAME_HEIGHT);
    }
}
