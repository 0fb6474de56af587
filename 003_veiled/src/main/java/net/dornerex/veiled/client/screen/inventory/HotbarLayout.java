/*
 * Pure integer geometry for a hotbar strip centred at the bottom of the screen, with an offhand
 * frame on one side and a four-slot armor frame on the other. The slot and frame methods return
 * offsets relative to the hotbar's top-left corner, which callers add to x(...) and y(...) to get
 * screen coordinates. The side each frame takes depends on the player's main arm, and every side
 * choice goes through offhandOnLeft. containsInventoryChrome hit-tests a mouse point against the
 * same three rectangles that the renderer draws.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.minecraft.world.entity.HumanoidArm;

final class HotbarLayout {
    static final int WIDTH = 182;
    static final int HEIGHT = 22;
    public static final int SLOT_COUNT = 9;
    static final int SLOT_SIZE = 20;
    static final int SLOT_X = 3;
    static final int SLOT_Y = 3;
    static final int OFFHAND_FRAME_WIDTH = 29;
    static final int OFFHAND_FRAME_HEIGHT = 24;
    static final int ARMOR_FRAME_WIDTH = 82;
    static final int ARMOR_FRAME_HEIGHT = 22;
    static final int ARMOR_SLOT_COUNT = 4;
    static final int SIDE_GAP = 8;

    /**
     * The left frame is 29 wide, so it spans -30 to -2 and leaves a one-pixel gap before the
     * hotbar's left edge.
     */
    private static final int OFFHAND_FRAME_LEFT_X = -30;
    /**
     * The right frame starts exactly at the hotbar's right edge.
     */
    private static final int OFFHAND_FRAME_RIGHT_X = WIDTH;
    private static final int OFFHAND_SLOT_LEFT_X = -27;
    /**
     * The offhand slot sits 3 pixels inside the left frame (-30 to -27) but 10 pixels inside the
     * right frame (182 to 192).
     */
    private static final int OFFHAND_SLOT_RIGHT_X = 192;

    private HotbarLayout() {
    }

    public static int x(int screenWidth) {
        // Integer halves; for example a screen width of 427 gives 213 - 91 = 122.
        return screenWidth / 2 - WIDTH / 2;
    }

    public static int y(int screenHeight) {
        // The bar sits flush with the bottom edge of the screen.
        return screenHeight - HEIGHT;
    }

    public static int chromeTop(int screenHeight) {
        // One pixel above the bar, matching the one-pixel border that containsInventoryChrome adds
        // around the hotbar.
        return y(screenHeight) - 1;
    }

    public static int hotbarSlotX(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid hotbar slot: " + slot);
        }
        // Returns an offset relative to the hotbar; slot 8 gives 3 + 8 * 20 = 163.
        return SLOT_X + slot * SLOT_SIZE;
    }

    public static int hotbarSlotY() {
        return SLOT_Y;
    }

    static boolean offhandOnLeft(HumanoidArm mainArm) {
        // A right main arm puts the offhand on the left and the armor on the right, and any other
        // arm mirrors this.
        return mainArm == HumanoidArm.RIGHT;
    }

    public static int offhandSlotX(HumanoidArm mainArm) {
        return offhandOnLeft(mainArm) ? OFFHAND_SLOT_LEFT_X : OFFHAND_SLOT_RIGHT_X;
    }

    public static int offhandSlotY() {
        return SLOT_Y;
    }

    static int offhandFrameX(HumanoidArm mainArm) {
        return offhandOnLeft(mainArm) ? OFFHAND_FRAME_LEFT_X : OFFHAND_FRAME_RIGHT_X;
    }

    static int offhandFrameY() {
        return -1;
    }

    static int armorFrameX(HumanoidArm mainArm) {
        // Right-handed: 182 + 8 = 190, just past the bar. Left-handed: -(82 + 8) = -90, so the
        // frame ends 8 pixels before the bar.
        return offhandOnLeft(mainArm) ? WIDTH + SIDE_GAP : -(ARMOR_FRAME_WIDTH + SIDE_GAP);
    }

    static int armorFrameY() {
        return 0;
    }

    static int armorSlotX(HumanoidArm mainArm, int equipmentIndex) {
        if (equipmentIndex < 0 || equipmentIndex >= ARMOR_SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid armor equipment index: " + equipmentIndex);
        }
        // The order is reversed on the left side, so equipment index 0 always lands next to the
        // hotbar; left-handed, index 0 maps to visual 3, giving -90 + 3 + 60 = -27.
        int visualIndex = offhandOnLeft(mainArm) ? equipmentIndex : ARMOR_SLOT_COUNT - 1 - equipmentIndex;
        return armorFrameX(mainArm) + SLOT_X + visualIndex * SLOT_SIZE;
    }

    static int armorSlotY() {
        return SLOT_Y;
    }

    public static int chromeLeft(HumanoidArm mainArm) {
        // The outer extent of all the chrome: -30 when right-handed, -90 when left-handed.
        return offhandOnLeft(mainArm) ? offhandFrameX(mainArm) : armorFrameX(mainArm);
    }

    public static int chromeRight(HumanoidArm mainArm) {
        // The right extent: 190 + 82 = 272 when right-handed, 182 + 29 = 211 when left-handed.
        return offhandOnLeft(mainArm)
                ? armorFrameX(mainArm) + ARMOR_FRAME_WIDTH
                : offhandFrameX(mainArm) + OFFHAND_FRAME_WIDTH;
    }

    static boolean containsInventoryChrome(double mouseX, double mouseY, int hotbarX, int hotbarY, HumanoidArm mainArm) {
        // The hotbar rectangle is grown by one pixel on every side; the offhand and armor frames
        // are tested at their drawn size.
        if (inside(mouseX, mouseY, hotbarX - 1, hotbarY - 1, WIDTH + 2, HEIGHT + 2)) {
            return true;
        }
        if (inside(
                mouseX,
                mouseY,
                hotbarX + offhandFrameX(mainArm),
                hotbarY + offhandFrameY(),
                OFFHAND_FRAME_WIDTH,
                OFFHAND_FRAME_HEIGHT
        )) {
            return true;
        }
        return inside(
                mouseX,
                mouseY,
                hotbarX + armorFrameX(mainArm),
                hotbarY + armorFrameY(),
                ARMOR_FRAME_WIDTH,
                ARMOR_FRAME_HEIGHT
        );
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges are excluded.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
