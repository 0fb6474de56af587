/*
 * Computes where closed envelopes sit along the bottom edge: right of the hotbar if at least 96
 * pixels fit there, else left of it, else above the hotbar across the full width. It fits as many
 * 96-wide envelopes as MIN_STEP spacing allows, clamps the first index, and returns the placements
 * with a clip rectangle whose bottom cuts the envelopes off.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.HumanoidArm;

final class EnvelopeDockLayout {
    static final int REST_VISIBLE = 40;
    static final int RAISE = 56;
    static final int SCREEN_MARGIN = 8;
    static final int HOTBAR_GAP = 8;
    static final int PREFERRED_STEP = 64;
    static final int MIN_STEP = 32;

    /**
     * restingBounds is 96 by 64, and only its top REST_VISIBLE rows lie inside the clip.
     */
    record Placement(LetterModel model, UiRect restingBounds) {}
    record Layout(List<Placement> placements, UiRect clip, int firstVisible, int total,
                  int horizontalStep, boolean aboveHotbar) {
        boolean compact() {
            // Compact means letters exist but none fit.
            return total > 0 && placements.isEmpty();
        }
    }

    private EnvelopeDockLayout() {}

    static Layout calculate(List<LetterModel> closed, int screenWidth, int screenHeight,
                            HumanoidArm mainArm, int firstVisible) {
        int total = closed.size();
        if (total == 0) {
            return new Layout(List.of(), new UiRect(0, 0, screenWidth, screenHeight), 0, 0,
                    PREFERRED_STEP, false);
        }
        // The hotbar spans x to x + 182; 29 more pixels are reserved on whichever side holds the
        // offhand slot.
        int rightStart = HotbarLayout.x(screenWidth) + 182 + HOTBAR_GAP;
        int leftEnd = HotbarLayout.x(screenWidth) - HOTBAR_GAP;
        if (HotbarLayout.offhandOnLeft(mainArm)) {
            leftEnd -= 29;
        } else {
            rightStart += 29;
        }
        int rightSpace = Math.max(0, screenWidth - SCREEN_MARGIN - rightStart);
        int leftSpace = Math.max(0, leftEnd - SCREEN_MARGIN);
        boolean right = rightSpace >= 96;
        boolean left = !right && leftSpace >= 96;
        boolean above = !right && !left;
        int available = above ? screenWidth - SCREEN_MARGIN * 2 : right ? rightSpace : leftSpace;
        if (available < 96) {
            return new Layout(List.of(), new UiRect(0, 0, screenWidth, screenHeight), 0, total,
                    MIN_STEP, above);
        }
        // For available 200, min(total, 1 + 104 / 32) gives 4 envelopes, step clamp(104 / 3, 32,
        // 64) = 34, and window 96 + 3 * 34 = 198.
        int visible = Math.min(total, 1 + (available - 96) / MIN_STEP);
        int first = Math.clamp(firstVisible, 0, total - visible);
        int step = visible == 1 ? PREFERRED_STEP
            : Math.clamp((available - 96) / (visible - 1), MIN_STEP, PREFERRED_STEP);
        int window = 96 + (visible - 1) * step;
        // A right-side window starts at the hotbar gap, a left-side one ends there, and the above
        // case is right-aligned to the screen margin.
        int start = right ? rightStart : left ? leftEnd - window : screenWidth - SCREEN_MARGIN - window;
        // Above the hotbar the clip stops at the top of the hotbar chrome, otherwise at the screen
        // bottom.
        int clipBottom = Math.max(0, above ? HotbarLayout.chromeTop(screenHeight) : screenHeight);
        int top = clipBottom - REST_VISIBLE;
        var placements = new ArrayList<Placement>();
        for (int i = 0; i < visible; i++) {
            int x = start + i * step;
            placements.add(new Placement(closed.get(first + i), new UiRect(x, top, x + 96, top + 64)));
        }
        return new Layout(List.copyOf(placements), new UiRect(0, 0, screenWidth, clipBottom),
                first, total, step, above);
    }
}
