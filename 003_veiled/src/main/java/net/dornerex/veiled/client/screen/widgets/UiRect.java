package net.dornerex.veiled.client.screen.widgets;

/**
 * Integer GUI rectangle given by its edges: left and top inclusive, right and bottom exclusive.
 */
public record UiRect(int left, int top, int right, int bottom) {
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public boolean contains(double x, double y) {
        return x >= left && y >= top && x < right && y < bottom;
    }
}
