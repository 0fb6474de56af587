/*
 * Places a width by height crop inside a square tile of side size for 0 to 3 turns, swapping width
 * and height on odd turns.
 */
package net.dornerex.veiled.client.screen.widgets;

public record TileCrop(int x, int y, int width, int height) {
    public static TileCrop rotated(int size, int width, int height, int turns) {
        if (size <= 0
            || width < 0
            || width > size
            || height < 0
            || height > size
            || turns < 0
            || turns > 3) {
            throw new IllegalArgumentException("Invalid tile crop");
        }

        // For size 16, width 10, height 4: turns 1 gives (0, 6, 4, 10), turns 2 gives (6, 12, 10,
        // 4), turns 3 gives (12, 0, 4, 10).
        var x = switch (turns) {
            case 2 -> size - width;
            case 3 -> size - height;
            default -> 0;
        };
        var y = switch (turns) {
            case 1 -> size - width;
            case 2 -> size - height;
            default -> 0;
        };

        return new TileCrop(x, y, turns % 2 == 0 ? width : height, turns % 2 == 0 ? height : width);
    }
}
