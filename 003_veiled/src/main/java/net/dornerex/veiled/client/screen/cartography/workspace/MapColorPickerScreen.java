/*
 * Lets the user pick an opaque colour from a saturation–value square, a hue strip, a hex box or
 * swatches, then hands it to a callback. The colour is held twice: as hue, saturation and value
 * floats, which drive drawing and drags, and as the packed ARGB int selected, which is what gets
 * applied. Drags rebuild selected from the floats, while hex input and swatches go through
 * setColor, and the updating flag stops the code's own hex writes from feeding back. Applying runs
 * the callback once, records the colour in a recent list shared by all instances, and returns to
 * the previous screen.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** HSV colour picker with hex input, palette swatches and recently applied colours. */
final class MapColorPickerScreen extends Screen {
    private static final int[] PALETTE = {0xFF493426, 0xFF80766A, 0xFFC9B58B, 0xFFEEE3C5, 0xFF367FA0, 0xFF45683E,
            0xFFB35424, 0xFF1C211D};
    /**
     * Static, so applied colours persist across pickers; newest first, at most eight, and a
     * reapplied colour moves to the front rather than appearing twice.
     */
    private static final List<Integer> recent = new ArrayList<>();
    private final Screen back;
    private final IntConsumer apply;
    private float hue, saturation, value;
    private int selected;
    private int left, top, size;
    private EditBox hex;
    private Button accept;
    /**
     * The square and strip x ranges do not overlap, so at most one of these drag flags is set.
     */
    private boolean squareDrag;
    private boolean hueDrag;
    /**
     * True while the code itself writes the hex box, so the responder does not reparse that text
     * and reset the hue, e.g. to 0 for a grey.
     */
    private boolean updating;
    private boolean applied;

    MapColorPickerScreen(Screen back, int color, IntConsumer apply) { this(back, color, apply, null); }
    MapColorPickerScreen(Screen back, int color, IntConsumer apply, CartographyPaintSettings.Slot slot) {
        super(Component.translatable(slot == null ? "screen.veiled.cartography.pick_color"
                : slot == CartographyPaintSettings.Slot.PRIMARY ? "screen.veiled.cartography.primary_color"
                : "screen.veiled.cartography.secondary_color"));
        this.back = back;
        this.apply = apply;
        setColor(color);
    }

    /**
     * Accepts six hex digits, or eight whose first two are FF, each with an optional leading #;
     * "#1a2B3c" and "FF1A2B3C" pass but "801A2B3C" fails, so only opaque colours get through.
     */
    static boolean valid(String text) {
        return text != null && (text.matches("#?[0-9a-fA-F]{6}") || text.matches("#?[fF]{2}[0-9a-fA-F]{6}"));
    }

    static int parse(String text) {
        if (!valid(text)) throw new IllegalArgumentException("Use #RRGGBB or FFRRGGBB");
        // Parsed as long because eight digits starting with FF overflow int; the cast keeps the
        // low 32 bits and the OR adds alpha to six-digit input, so "#3A7F00" becomes 0xFF3A7F00.
        return (int) Long.parseLong(text.replace("#", ""), 16) | 0xFF000000;
    }

    /**
     * Derives HSV from RGB. For 0x367FA0: r≈0.212, g≈0.498, b≈0.627, so value≈0.627 and
     * saturation≈0.415/0.627≈0.662; blue is largest, so hue≈((0.212−0.498)/0.415+4)/6≈0.552. Greys
     * get hue 0, and black also gets saturation 0.
     */
    private void setColor(int color) {
        selected = color | 0xFF000000;
        float r = (color >> 16 & 255) / 255f, g = (color >> 8 & 255) / 255f, b = (color & 255) / 255f;
        float high = Math.max(r, Math.max(g, b)), low = Math.min(r, Math.min(g, b)), delta = high - low;
        value = high;
        saturation = high == 0f ? 0f : delta / high;
        hue = delta == 0f ? 0f
                : high == r ? (((g - b) / delta + 6f) % 6f) / 6f
                : high == g ? ((b - r) / delta + 2f) / 6f : ((r - g) / delta + 4f) / 6f;
    }

    /**
     * Converts back to opaque ARGB over six hue sectors: c is the chroma, ch is the second-largest
     * channel, and m lifts all three. Hue 0.552 gives x≈3.31, which is sector 3, so green gets ch
     * and blue gets c.
     */
    private static int hsv(float h, float s, float v) {
        float x = h * 6f, c = v * s, m = v - c;
        float ch = c * (1f - Math.abs(x % 2f - 1f)), r = 0, g = 0, b = 0;
        switch ((int) x % 6) { case 0 -> { r = c; g = ch; } case 1 -> { r = ch; g = c; }
            case 2 -> { g = c; b = ch; } case 3 -> { g = ch; b = c; }
            case 4 -> { r = ch; b = c; } case 5 -> { r = c; b = ch; } default -> { } }
        return 0xFF000000 | Math.round((r + m) * 255) << 16 | Math.round((g + m) * 255) << 8
                | Math.round((b + m) * 255);
    }

    @Override
    protected void init() {
        // The square's side follows screen height within 24..144 pixels, leaving room below for
        // the hex box, swatches and buttons; a 300-pixel-high screen gives 124.
        size = Math.max(24, Math.min(144, height - 176));
        // Centres the square, the 8-pixel gap and the 16-pixel hue strip, which are size + 24 wide
        // in all.
        left = width / 2 - size / 2 - 12;
        top = 38;
        hex = addRenderableWidget(new EditBox(font, left, top + size + 8, size + 24, 18,
                Component.literal("#RRGGBB")));
        hex.setMaxLength(9);
        hex.setValue("#%06X".formatted(selected & 0xFFFFFF));
        // Invalid text turns red and disables apply but leaves the current colour alone; accept is
        // built further down in init, hence the null check.
        hex.setResponder(text -> {
            boolean valid = valid(text);
            hex.setTextColor(valid ? 0xFFFFFFFF : 0xFFFF8888);
            if (accept != null) accept.active = valid && !applied;
            if (valid && !updating) setColor(parse(text));
        });
        List<Integer> colors = new ArrayList<>();
        for (int color : PALETTE) colors.add(color);
        colors.addAll(recent);
        int swatchLeft = width / 2 - 96, swatchTop = top + size + 46;
        // Only as many rows of eight as fit 22 pixels apart above the bottom 34 pixels are built;
        // further colours get no swatch.
        int maxRows = Math.max(0, (height - 34 - swatchTop) / 22);
        int maxSwatches = maxRows * 8;
        for (int index = 0; index < Math.min(colors.size(), maxSwatches); index++) {
            int color = colors.get(index);
            Button swatch = addRenderableWidget(Button.builder(Component.literal("■").withColor(color & 0xFFFFFF),
                    ignored -> selectColor(color)).bounds(swatchLeft + (index % 8) * 24,
                    swatchTop + index / 8 * 22, 22, 20).build());
            swatch.setTooltip(Tooltip.create(Component.literal("#%06X".formatted(color & 0xFFFFFF))));
        }
        accept = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.cartography.apply"),
                ignored -> applySelection()).bounds(width / 2 - 96, height - 26, 94, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose())
                .bounds(width / 2 + 2, height - 26, 94, 20).build());
    }

    /**
     * Used by swatches: sets the colour, then writes the hex box under the updating flag so the
     * text is not parsed again; hex is null before init runs.
     */
    private void selectColor(int color) {
        setColor(color);
        if (hex == null) return;
        updating = true;
        try {
            hex.setValue("#%06X".formatted(selected & 0xFFFFFF));
        } finally {
            updating = false;
        }
        if (accept != null) accept.active = true;
    }

    /**
     * Ignores repeat clicks and invalid hex. The callback runs before the recent list changes, so
     * if it throws, the list stays untouched and applied resets, letting the user try again.
     */
    private void applySelection() {
        if (applied || !valid(hex.getValue())) return;
        applied = true;
        try {
            apply.accept(selected);
            recent.remove(Integer.valueOf(selected));
            recent.addFirst(selected);
            if (recent.size() > 8) recent.removeLast();
            minecraft.gui.setScreen(back);
        } catch (RuntimeException failure) {
            applied = false;
            throw failure;
        }
    }

    private void syncHex() {
        updating = true;
        try {
            hex.setValue("#%06X".formatted(selected & 0xFFFFFF));
        } finally {
            updating = false;
        }
    }

    /**
     * Square x gives saturation and square y gives value, inverted so the top is brightest; strip
     * y gives hue. With left 100 and size 124, x 162 gives saturation 0.5, and points outside
     * clamp to the edge.
     */
    private void pick(double x, double y) {
        if (squareDrag) { saturation = (float) Math.clamp((x - left) / size, 0, 1);
            value = 1f - (float) Math.clamp((y - top) / size, 0, 1); }
        // The upper bound keeps hue times six below 6, so hsv always lands in sectors 0..5.
        if (hueDrag) hue = (float) Math.clamp((y - top) / size, 0, 0.999999);
        selected = hsv(hue, saturation, value);
        syncHex();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button index 1 inside the square's vertical span starts a drag; the x ranges match
        // where the square and strip are drawn.
        if (event.button() == 1 && event.y() >= top && event.y() <= top + size) {
            squareDrag = event.x() >= left && event.x() <= left + size;
            hueDrag = event.x() >= left + size + 8 && event.x() <= left + size + 24;
            if (squareDrag || hueDrag) {
                pick(event.x(), event.y());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if ((squareDrag || hueDrag)) {
            pick(event.x(), event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        hueDrag = false;
        squareDrag = false;
        return super.mouseReleased(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, 0xFFDCCDA7);
        graphics.text(font, Component.translatable("screen.veiled.cartography.color_hue"),
                left + size + 8, top - 11, 0xFFDCCDA7, false);
        graphics.text(font, Component.translatable("screen.veiled.cartography.color_picker_color"),
                left, top - 11, 0xFFDCCDA7, false);
        // Paints the square and hue strip in 2-pixel cells to limit fill calls, sampling the
        // colour at each cell's top-left corner.
        for (int y = 0; y < size; y += 2) {
            for (int x = 0; x < size; x += 2) {
                graphics.fill(left + x, top + y, left + x + 2, top + y + 2,
                        hsv(hue, x / (float) size, 1f - y / (float) size));
            }
            graphics.fill(left + size + 8, top + y, left + size + 24, top + y + 2,
                    hsv(y / (float) size, 1f, 1f));
        }
        int cursorX = left + Math.round(saturation * size);
        int cursorY = top + Math.round((1f - value) * size);
        graphics.outline(cursorX - 4, cursorY - 4, 9, 9, 0xFF000000);
        graphics.fill(cursorX - 2, cursorY - 2, cursorX + 3, cursorY + 3, 0xFFFFFFFF);
        graphics.outline(cursorX - 2, cursorY - 2, 5, 5, 0xFF000000);
        int hueY = top + Math.round(hue * size);
        graphics.fill(left + size + 6, hueY, left + size + 26, hueY + 2, 0xFFFFFFFF);
        graphics.fill(left - 16, top, left - 6, top + size, selected);
        graphics.text(font, Component.translatable("screen.veiled.cartography.color_hex"), left, top + size + 27,
                0xFFDCCDA7, false);
    }

    @Override public void onClose() { minecraft.gui.setScreen(back); }
    @Override public boolean isPauseScreen() { return false; }
}
