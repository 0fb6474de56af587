/*
 * Holds the paint state for the cartography editor: two opaque ARGB colours, which of the two
 * slots is active, the brush diameter, and the paint source. color() and setColor(int) act on the
 * active slot, and the setters reject invalid values by throwing.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Objects;

import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;

final class CartographyPaintSettings {
    enum Slot {PRIMARY, SECONDARY}

    private int primary = 0xFF493426;
    private int secondary = 0xFF367FA0;
    private Slot active = Slot.PRIMARY;
    private int diameter = 1;
    private CartographyPaintSource source = CartographyPaintSource.MANUAL;

    int primary() {
        return primary;
    }

    int secondary() {
        return secondary;
    }

    int color() {
        return color(active);
    }

    int color(Slot slot) {
        return slot == Slot.PRIMARY ? primary : secondary;
    }

    void setColor(Slot slot, int color) {
        // The top byte must be 255, so 0xFF493426 is accepted and 0x80493426 is refused.
        if (color >>> 24 != 255) throw new IllegalArgumentException("Painting colors must be opaque");
        if (slot == Slot.PRIMARY) primary = color;
        else secondary = color;
    }

    void setColor(int color) {
        setColor(active, color);
    }

    /**
     * Swaps only the two colours; the active slot stays the same, so color() now returns the other
     * colour.
     */
    void swap() {
        int previous = primary;
        primary = secondary;
        secondary = previous;
    }

    Slot active() {
        return active;
    }

    void setActive(Slot slot) {
        active = Objects.requireNonNull(slot);
    }

    /**
     * Button 1 selects the primary slot and 3 the secondary; any other value throws, so callers
     * must filter buttons first.
     */
    void selectButton(int button) {
        switch (button) {
            case 1 -> setActive(Slot.PRIMARY);
            case 3 -> setActive(Slot.SECONDARY);
            default -> throw new IllegalArgumentException("Unsupported painting button: " + button);
        }
    }

    int diameter() {
        return diameter;
    }

    CartographyPaintSource source() {
        return source;
    }

    void setSource(CartographyPaintSource source) {
        this.source = Objects.requireNonNull(source);
    }

    /**
     * The diameter must be between 1 and 16 inclusive; 0 or 17 throws and leaves the current value
     * unchanged.
     */
    void setDiameter(int value) {
        if (value < 1 || value > 16)
            throw new IllegalArgumentException("Brush diameter must be between 1 and 16");
        diameter = value;
    }
}
