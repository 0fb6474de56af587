package net.dornerex.veiled.client.screen.diagram;

/**
 * Area the player diagram may use, given by its edges (left, top, right, bottom), not a size.
 */
public record DiagramViewport(int left, int top, int right, int bottom) {
    public boolean contains(double x, double y) {
        return x >= left && y >= top && x < right && y < bottom;
    }
}
