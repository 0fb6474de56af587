/*
 * Computes the screen rectangle of a single row of 20-pixel popup cells, anchored above a hotbar
 * or offhand slot and clamped to the screen horizontally, together with an arrow position pointing
 * back at the slot. Every coordinate is in screen space.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.minecraft.world.entity.HumanoidArm;

public record ItemPopupLayout(int x, int y, int width, int arrowX, int arrowY, int cellCount) {
    public static ItemPopupLayout forHotbarSlot(int screenWidth, int screenHeight, int slot, int visibleCells) {
        if (slot < 0 || slot >= HotbarLayout.SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid hotbar slot");
        }
        // The anchor is 8 pixels into the slot horizontally and at the slot's top edge vertically.
        int anchorX = HotbarLayout.x(screenWidth) + HotbarLayout.hotbarSlotX(slot) + 8;
        int anchorY = HotbarLayout.y(screenHeight) + HotbarLayout.hotbarSlotY();
        return anchored(screenWidth, anchorX, anchorY, visibleCells);
    }

    public static ItemPopupLayout forOffhand(int screenWidth, int screenHeight, HumanoidArm mainArm, int visibleCells) {
        int anchorX = HotbarLayout.x(screenWidth) + HotbarLayout.offhandSlotX(mainArm)
                + 8;
        int anchorY = HotbarLayout.y(screenHeight) + HotbarLayout.offhandSlotY();
        return anchored(screenWidth, anchorX, anchorY, visibleCells);
    }

    public int cellX(int index) {
        if (index < 0 || index >= cellCount) {
            throw new IllegalArgumentException("Invalid popup cell");
        }
        // The first cell starts after the popup's one-pixel border.
        return x + 1 + index * 20;
    }

    public int cellY() {
        return y;
    }

    private static ItemPopupLayout anchored(int screenWidth, int anchorX, int anchorY, int cells) {
        if (cells < 1) {
            throw new IllegalArgumentException("A popup must contain at least one cell");
        }
        // One pixel of border on each side; 3 cells give 62.
        int width = 2 + 20 * cells;
        // Centred on the anchor, then kept on screen. For screen width 427 and slot 0, the anchor
        // is 122 + 3 + 8 = 133 and x = 133 - 31 = 102. On a screen narrower than the popup, x is
        // pinned at 0.
        int popupX = Math.clamp(
                anchorX - width / 2,
                0,
                Math.max(0, screenWidth - width)
        );
        // The popup starts 26 pixels above the slot top; the arrow sits 20 pixels below that and 4
        // pixels left of the anchor.
        int popupY = anchorY - 26;
        return new ItemPopupLayout(
                popupX,
                popupY,
                width,
                anchorX - 4,
                popupY + 20,
                cells
        );
    }
}
