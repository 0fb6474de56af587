/*
 * Keeps a vertical scroll offset between 0 and the content height minus the viewport height.
 */
package net.dornerex.veiled.client.screen.widgets;

public final class VerticalScrollState {
    private static final int SCROLL_STEP = 24;

    private int offset;

    public int offset() {
        return offset;
    }

    public void reset() {
        offset = 0;
    }

    public void scrollTo(int position, int contentHeight, int viewportHeight) {
        offset = position;
        clamp(contentHeight, viewportHeight);
    }

    public void clamp(int contentHeight, int viewportHeight) {
        // Content 100 with viewport 60 allows 0 to 40; content shorter than the viewport pins the
        // offset to 0.
        offset = Math.clamp(offset, 0, Math.max(0, contentHeight - viewportHeight));
    }

    public boolean scroll(double amount, int contentHeight, int viewportHeight) {
        // Only the sign of amount counts: positive lowers the offset by 24, negative raises it by
        // 24, and zero returns false.
        var next = Math.clamp(
            offset - (int) Math.signum(amount) * SCROLL_STEP,
            0,
            Math.max(0, contentHeight - viewportHeight)
        );
        if (next == offset) {
            return false;
        }
        offset = next;
        return true;
    }
}
