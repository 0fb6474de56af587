/*
 * Draws the hotbar chrome as four sprites: the bar, the highlight on the selected slot, the
 * offhand frame and the armor frame. All positions come from HotbarLayout, so the drawing lines up
 * with slot placement and hit-testing. The selection sprite comes from the minecraft namespace and
 * the others from the mod's own.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.Veiled;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

final class HotbarRenderer {
    private static final Identifier HOTBAR = Veiled.id("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = Identifier.fromNamespaceAndPath(
            "minecraft",
            "hud/hotbar_selection"
    );
    private static final Identifier OFFHAND_LEFT = Veiled.id(
            "hud/hotbar_offhand_left"
    );
    private static final Identifier OFFHAND_RIGHT = Veiled.id(
            "hud/hotbar_offhand_right"
    );
    private static final Identifier ARMOR = Veiled.id("hud/armor");

    private HotbarRenderer() {
    }

    public static void extract(GuiGraphicsExtractor graphics, Player player, int x, int y) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, x, y, HotbarLayout.WIDTH, HotbarLayout.HEIGHT);
        // The 24x23 highlight starts one pixel left of and above the bar, stepped 20 pixels per
        // slot; selected slot 2 draws at x - 1 + 40.
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                HOTBAR_SELECTION,
                x - 1 + player.getInventory().getSelectedSlot() * HotbarLayout.SLOT_SIZE,
                y - 1,
                24,
                23
        );
        HumanoidArm mainArm = player.getMainArm();
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                HotbarLayout.offhandOnLeft(mainArm) ? OFFHAND_LEFT : OFFHAND_RIGHT,
                x + HotbarLayout.offhandFrameX(mainArm),
                y + HotbarLayout.offhandFrameY(),
                HotbarLayout.OFFHAND_FRAME_WIDTH,
                HotbarLayout.OFFHAND_FRAME_HEIGHT
        );
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                ARMOR,
                x + HotbarLayout.armorFrameX(mainArm),
                y + HotbarLayout.armorFrameY(),
                HotbarLayout.ARMOR_FRAME_WIDTH,
                HotbarLayout.ARMOR_FRAME_HEIGHT
        );
    }
}
