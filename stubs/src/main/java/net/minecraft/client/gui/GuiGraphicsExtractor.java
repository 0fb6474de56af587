// Stand-in for the Minecraft client's GuiGraphicsExtractor (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState.Drawn;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Takes a screen's drawing calls for one frame and records each (text, rectangles, textures,
 * items, tooltips) in the gui render state, at the position the current pose puts it.
 */
public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState;
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final ScissorStack scissorStack = new ScissorStack();

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    private void record(String kind, String text, int x, int y, int width, int height, int color, Object subject) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        // Only the position goes through the pose, so width and height stay unscaled; nothing is
        // drawn, unlike the game, which renders each element.
        guiRenderState.add(new Drawn(kind, text, Math.round(at.x), Math.round(at.y), width, height, color, guiRenderState.stratum(), subject));
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f from = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f to = pose.transformPosition(new Vector2f(x1, y1));
        ScreenRectangle area = new ScreenRectangle(Math.round(from.x), Math.round(from.y), Math.round(to.x - from.x), Math.round(to.y - from.y));
        scissorStack.push(area);
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        return scissorStack.peek() == null || scissorStack.peek().containsPoint(x, y);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", "", Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0), color, null);
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        // The pipeline is ignored in this stub, so this records the same as a plain fill.
        fill(x0, y0, x1, y1, color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        record("outline", "", x, y, width, height, color, null);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored in this stub; the game draws a drop shadow when it is true.
        if (text != null) record("text", text, x, y, font.width(text), font.lineHeight, color, null);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) record("text", text.getString(), x, y, font.width(text), font.lineHeight, color, text);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text != null) record("text", Font.plain(text), x, y, font.width(text), font.lineHeight, color, text);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    /** A collector that records each line it is handed as text. */
    public ActiveTextCollector textRenderer(HoveredTextEffects effects) {
        Font font = minecraft.font;
        // This stub ignores the hover effects argument and records every line in white without
        // shadow.
        return (x, y, text) -> text(font, text, x, y, 0xFFFFFFFF, false);
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        // The texture coordinates are ignored in this stub; only the texture and the target
        // rectangle are recorded.
        record("blit", texture.toString(), x0, y0, x1 - x0, y1 - y0, -1, texture);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
        record("blit", texture.toString(), x, y, width, height, color, texture);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight, int color) {
        record("blit", texture.toString(), x, y, width, height, color, texture);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        record("sprite", sprite.toString(), x, y, width, height, -1, sprite);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        record("sprite", sprite.toString(), x, y, width, height, color, sprite);
    }

    public void item(ItemStack stack, int x, int y) {
        record("item", String.valueOf(stack), x, y, 16, 16, -1, stack);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        // This stub records the tooltip at once, in the current stratum at the given point; the
        // game holds it until the end of the frame and draws it above everything.
        guiRenderState.add(new Drawn("tooltip", text.getString(), x, y, font.width(text), font.lineHeight, -1, guiRenderState.stratum(), text));
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        StringBuilder text = new StringBuilder();
        for (Component line : lines) text.append(text.isEmpty() ? "" : "\n").append(line.getString());
        guiRenderState.add(new Drawn("tooltip", text.toString(), x, y, 0, lines.size() * font.lineHeight, -1, guiRenderState.stratum(), lines));
    }

    /** The nested clip rectangles; each is cut to the one around it. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        void push(ScreenRectangle area) {
            ScreenRectangle outer = stack.peek();
            stack.push(outer == null ? area : area.intersection(outer));
        }

        void pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.pop();
        }

        public ScreenRectangle peek() {
            return stack.peek();
        }
    }

    public enum HoveredTextEffects {
        NONE, TOOLTIP_ONLY
    }
}
