/*
 * Decides where the closed-letter envelopes rest. They go to the right of the hotbar if one
 * envelope fits there, otherwise to its left, otherwise across the full width with the clip ending
 * at the hotbar's top. It fits as many envelopes as a 32-pixel step allows and then spreads them
 * up to 40 pixels apart, returning placements for the window that starts at firstVisible.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.screen.inventory.HotbarInventoryScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.world.entity.HumanoidArm;

final class EnvelopeDockLayout {
    static final int REST_VISIBLE = 40;
    static final int RAISE = 40;
    static final int SCREEN_MARGIN = 8;
    static final int HOTBAR_GAP = 8;
    static final int PREFERRED_STEP = 40;
    static final int MIN_STEP = 32;

    record Placement(LetterModel model, UiRect restingBounds) {}
    record Layout(List<Placement> placements, UiRect clip, int firstVisible, int total, int horizontalStep, boolean aboveHotbar) {
        /**
         * Compact means letters exist but not even one envelope fits.
         */
        boolean compact() { return total > 0 && placements.isEmpty(); }
    }

    private EnvelopeDockLayout() {}

    static Layout calculate(List<LetterModel> closed, int screenWidth, int screenHeight, HumanoidArm mainArm, int firstVisible) {
        int count = closed.size();
        // With no letters, returns an empty layout clipped to the whole screen.
        if (count == 0) return new Layout(List.of(), new UiRect(0, 0, screenWidth, screenHeight), 0, 0, PREFERRED_STEP, false);

        HotbarInventoryScreen.ChromeBounds chrome = HotbarInventoryScreen.chromeBounds(screenWidth, screenHeight, mainArm);
        int leftEnd = chrome.left() - HOTBAR_GAP;
        int rightStart = chrome.right() + HOTBAR_GAP;
        int rightSpace = Math.max(0, screenWidth - SCREEN_MARGIN - rightStart);
        int leftSpace = Math.max(0, leftEnd - SCREEN_MARGIN);
        boolean useRight = rightSpace >= EnvelopeRenderer.WIDTH;
        boolean useLeft = !useRight && leftSpace >= EnvelopeRenderer.WIDTH;
        boolean aboveHotbar = !useRight && !useLeft;
        // Above the hotbar, the whole width minus both margins is usable.
        int available = aboveHotbar ? screenWidth - SCREEN_MARGIN * 2 : (useRight ? rightSpace : leftSpace);
        if (available < EnvelopeRenderer.WIDTH) return new Layout(List.of(), new UiRect(0, 0, screenWidth, screenHeight),
                0, count, MIN_STEP, aboveHotbar);

        // With 200 pixels available, 1 + (200-64)/32 = 5 envelopes are visible, capped by the
        // letter count.
        int visible = Math.min(count, 1 + (available - EnvelopeRenderer.WIDTH) / MIN_STEP);
        int start = Math.clamp(firstVisible, 0, count - visible);
        // With 5 visible in 200 pixels, the even spread is 136/4 = 34, which lies within 32..40,
        // so the step is 34 and the row occupies 64 + 4*34 = 200 pixels.
        int step = visible == 1 ? PREFERRED_STEP
                : Math.clamp((available - EnvelopeRenderer.WIDTH) / (visible - 1), MIN_STEP, PREFERRED_STEP);
        int occupied = EnvelopeRenderer.WIDTH + (visible - 1) * step;
        // A right-side row starts at the hotbar gap; a left-side row ends at the gap, and an
        // above-hotbar row ends at the right margin.
        int left = useRight ? rightStart : useLeft ? leftEnd - occupied : screenWidth - SCREEN_MARGIN - occupied;
        int clipBottom = Math.max(0, aboveHotbar ? chrome.top() : screenHeight);
        // Envelopes are 48 pixels high, so their bottom 8 pixels fall below the clip while
        // resting.
        int restingY = clipBottom - REST_VISIBLE;
        ArrayList<Placement> placements = new ArrayList<>();
        for (int i = 0; i < visible; i++) {
            int x = left + i * step;
            placements.add(new Placement(closed.get(start + i), new UiRect(x, restingY, x + EnvelopeRenderer.WIDTH,
                    restingY + EnvelopeRenderer.HEIGHT)));
        }
        return new Layout(List.copyOf(placements), new UiRect(0, 0, screenWidth, clipBottom),
                start, count, step, aboveHotbar);
    }
}
