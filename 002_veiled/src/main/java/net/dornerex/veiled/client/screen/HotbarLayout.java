/*
 * Geometry of the hotbar and its offhand frame, in GUI pixels relative to the hotbar's top-left
 * corner, shared by the slot layout, the renderer and click handling. The offhand frame sits on
 * the side opposite the main arm.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.world.entity.HumanoidArm;

final class HotbarLayout {
    static final int WIDTH = 182;
    static final int HEIGHT = 22;
    static final int SLOT_COUNT = 9;
    static final int SLOT_SIZE = 20;
    static final int SLOT_X = 3;
    static final int SLOT_Y = 3;
    static final int OFFHAND_FRAME_WIDTH = 29;
    static final int OFFHAND_FRAME_HEIGHT = 24;

    /**
     * The left frame ends where the hotbar starts (-29 + 29 = 0) and the right one starts at its
     * right edge, 182.
     */
    private static final int OFFHAND_FRAME_LEFT_X = -29;
    private static final int OFFHAND_FRAME_RIGHT_X = 182;
    private static final int OFFHAND_SLOT_LEFT_X = -26;
    private static final int OFFHAND_SLOT_RIGHT_X = 192;

    private HotbarLayout() {}

    static int x(int screenWidth) {
        return screenWidth / 2 - WIDTH / 2;
    }

    static int y(int screenHeight) {
        return screenHeight - HEIGHT;
    }

    static int chromeTop(int screenHeight) {
        return y(screenHeight) - 1;
    }

    /**
     * Only hotbar slots 0 to 8 are valid, anything else throws; slot 4 gives 3 + 4 * 20 = 83.
     */
    static int hotbarSlotX(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid hotbar slot: " + slot);
        }
        return SLOT_X + slot * SLOT_SIZE;
    }

    static int hotbarSlotY() {
        return SLOT_Y;
    }

    static boolean offhandOnLeft(HumanoidArm mainArm) {
        return mainArm == HumanoidArm.RIGHT;
    }

    static int offhandSlotX(HumanoidArm mainArm) {
        return offhandOnLeft(mainArm) ? OFFHAND_SLOT_LEFT_X : OFFHAND_SLOT_RIGHT_X;
    }

    static int offhandSlotY() {
        return SLOT_Y;
    }

    static int offhandFrameX(HumanoidArm mainArm) {
        return offhandOnLeft(mainArm) ? OFFHAND_FRAME_LEFT_X : OFFHAND_FRAME_RIGHT_X;
    }

    static int offhandFrameY() {
        return -1;
    }

    static boolean containsInventoryChrome(
            double mouseX, double mouseY, int hotbarX, int hotbarY, HumanoidArm mainArm) {
        // The hotbar box is widened by 1 pixel on every side, covering the selection highlight
        // drawn from one pixel up and left; with the hotbar at (122, 218), the point (121, 217) is
        // inside.
        if (mouseX >= hotbarX - 1
                && mouseX < hotbarX + WIDTH + 1
                && mouseY >= hotbarY - 1
                && mouseY < hotbarY + HEIGHT + 1) {
            return true;
        }

        int offhandX = hotbarX + offhandFrameX(mainArm);
        int offhandY = hotbarY + offhandFrameY();
        return mouseX >= offhandX
                && mouseX < offhandX + OFFHAND_FRAME_WIDTH
                && mouseY >= offhandY
                && mouseY < offhandY + OFFHAND_FRAME_HEIGHT;
    }
}
