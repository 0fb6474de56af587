/*
 * Keeps a scroll offset within zero and content height minus viewport height. Both heights are
 * passed on each call, since nothing but the offset is stored.
 */
package net.dornerex.veiled.client.screen;

/** Bounded vertical scroll offset. */
final class VerticalScrollState {
    private int offset;

    int offset() {
        return offset;
    }

    void reset() {
        offset = 0;
    }

    void scrollTo(int targetOffset, int contentHeight, int viewportHeight) {
        offset = targetOffset;
        clamp(contentHeight, viewportHeight);
    }

    void clamp(int contentHeight, int viewportHeight) {
        offset = Math.clamp(offset, 0, Math.max(0, contentHeight - viewportHeight));
    }

    boolean scroll(double verticalAmount, int contentHeight, int viewportHeight) {
        // Each wheel event moves a fixed 24 pixels in the direction of its sign. The method
        // returns false when clamping leaves the offset unchanged, so callers can skip relayout.
        int next = Math.clamp(offset - (int) Math.signum(verticalAmount) * 24,
                0, Math.max(0, contentHeight - viewportHeight));
        if (next == offset) return false;
        offset = next;
        return true;
    }
}
