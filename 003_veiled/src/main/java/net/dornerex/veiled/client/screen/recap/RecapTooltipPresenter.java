/*
 * Keeps one tooltip's paragraphs, wrapped lines, frame, scroll offset and link regions, keyed by
 * an identity string. show replaces this state only when the identity changes. draw rewraps only
 * when the content width changes, refits the frame to the screen and records link regions for the
 * lines it paints. linkAt and links answer from the regions recorded by the most recent draw.
 * retains decides whether the tooltip stays open, using keyboard focus, the frame, the trigger
 * rect and a narrow corridor from a bridge point to the frame.
 */
package net.dornerex.veiled.client.screen.recap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.recap.RecapDiagnostics;
import net.dornerex.veiled.client.recap.RecapTooltipViewport;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/// Owns one wrapped ballot tooltip layout, rewrapped only when its width changes.
final class RecapTooltipPresenter {
    /**
     * A null identity means hidden; visible() tests only this field.
     */
    private String identity;
    private List<Component> paragraphs = List.of();
    private List<FormattedCharSequence> wrapped = List.of();
    /**
     * Starts as a zero-size rect at the cursor, and each draw refits it from its previous origin.
     */
    private RecapTooltipViewport.Rect frame = new RecapTooltipViewport.Rect(0, 0, 0, 0);

    /**
     * Refreshed on every show, while bridgeX and bridgeY are set only when the identity changes;
     * clear resets neither.
     */
    private RecapTooltipViewport.Rect anchor = frame;
    private int bridgeX;
    private int bridgeY;

    private final RecapLinkLayout links = new RecapLinkLayout();
    private int scroll;
    /**
     * Set to -1 to force a rewrap on the next draw, because contentWidth is always at least 1.
     */
    private int layoutWidth = -1;
    private boolean keyboardFocus;

    void clear() {
        identity = null;
        paragraphs = List.of();
        wrapped = List.of();
        frame = new RecapTooltipViewport.Rect(0, 0, 0, 0);
        links.clear();
        scroll = 0;
        layoutWidth = -1;
        keyboardFocus = false;
    }

    boolean visible() { return identity != null; }
    boolean focused() { return keyboardFocus; }
    void focus(boolean value) { keyboardFocus = value; }
    boolean contains(double x, double y) { return visible() && frame.contains(x, y); }

    boolean retains(double x, double y) {
        if (!visible()) return false;
        if (keyboardFocus || contains(x, y) || anchor.contains(x, y)) return true;
        // Keep the cursor within 4 pixels of the segment from the trigger
        // bridge point to the nearest tooltip edge.
        int edgeX = Math.clamp(bridgeX, frame.x(), frame.x() + frame.width());
        int edgeY = Math.clamp(bridgeY, frame.y(), frame.y() + frame.height());
        double dx = edgeX - bridgeX;
        double dy = edgeY - bridgeY;
        double lengthSquared = dx * dx + dy * dy;
        // t projects the cursor onto the segment, clamped to its ends. If the bridge lies on or
        // inside the frame, the length is zero and the distance is measured to the bridge point
        // itself.
        double t = lengthSquared == 0 ? 0 : Math.clamp(((x - bridgeX) * dx + (y - bridgeY) * dy)
                / lengthSquared, 0, 1);
        double distanceX = x - bridgeX - t * dx;
        double distanceY = y - bridgeY - t * dy;
        return distanceX * distanceX + distanceY * distanceY <= 16.0;
    }

    void show(String id, List<Component> content, RecapTooltipViewport.Rect trigger,
            int mouseX, int mouseY) {
        // With the same id, wrapped lines, scroll, frame and focus are kept, and only the anchor
        // is updated.
        if (!Objects.equals(identity, id)) {
            clear();
            identity = id;
            paragraphs = List.copyOf(content);
            frame = new RecapTooltipViewport.Rect(mouseX, mouseY, 0, 0);
            // The bridge point sits 4 pixels up and left of the cursor, clamped into the trigger
            // rect.
            bridgeX = Math.clamp(mouseX - 4, trigger.x(), trigger.x() + trigger.width());
            bridgeY = Math.clamp(mouseY - 4, trigger.y(), trigger.y() + trigger.height());
        }
        anchor = trigger;
    }

    Component narration() {
        MutableComponent result = Component.empty();
        // A newline follows every paragraph, including the last.
        for (Component paragraph : paragraphs) result.append(paragraph).append("\n");
        return result;
    }

    RecapLink linkAt(double x, double y) { return contains(x, y) ? links.at(x, y) : null; }
    List<RecapLink> links() { return links.links(); }

    void scroll(double vertical, Font font) {
        // Each wheel unit moves 24 pixels, and a positive value lowers the offset. Example:
        // vertical 1 from offset 30 requests 6 before clamping. The viewport is the frame height
        // minus 6 pixels of padding on each side.
        scroll = (int) RecapTooltipViewport.clampScroll((long) scroll - (long) (vertical * 24),
                (long) wrapped.size() * (font.lineHeight + 2),
                Math.max(0, frame.height() - 12));
    }

    void draw(GuiGraphicsExtractor graphics, Font font, int screenWidth, int screenHeight,
            RecapTextRenderer renderer, RecapLink highlighted) {
        if (!visible() || screenWidth <= 0 || screenHeight <= 0) return;
        ClientDiagnostics.WorkToken work = ClientDiagnostics.beginWork();
        // Content is capped at 260 pixels. Example: screenWidth 300 gives 260 wanted and 248 for
        // wrapping; screenWidth 200 gives 188.
        int wantedContent = Math.min(260, screenWidth);
        int contentWidth = Math.max(1, wantedContent - 12);
        if (layoutWidth != contentWidth) {
            ArrayList<FormattedCharSequence> lines = new ArrayList<>();
            for (Component paragraph : paragraphs) {
                lines.addAll(font.split(paragraph, contentWidth));
            }
            wrapped = List.copyOf(lines);
            layoutWidth = contentWidth;
            RecapDiagnostics.record(RecapDiagnostics.Event.TOOLTIP_LAYOUT,
                    RecapDiagnostics.Reason.REBUILT, wrapped.size());
        }
        // Each line takes lineHeight plus 2 pixels, the same step the paint loop and scroll use.
        long contentHeight = (long) wrapped.size() * (font.lineHeight + 2);
        // Passes the previous origin and adds the 12 pixels of padding to the height.
        frame = RecapTooltipViewport.fit(screenWidth, screenHeight,
                wantedContent, contentHeight + 12L, frame.x(), frame.y());
        // Reclamped here because a rewrap or refit may have shrunk the content or the viewport.
        scroll = (int) RecapTooltipViewport.clampScroll(scroll, contentHeight,
                Math.max(0, frame.height() - 12));
        graphics.fill(frame.x(), frame.y(),
                frame.x() + frame.width(), frame.y() + frame.height(), 0xf0101020);
        // Cleared on every draw, so an early return below leaves no link regions.
        links.clear();

        // No room remains inside the padding; the background is still filled and the work is still
        // reported.
        if (frame.width() <= 12 || frame.height() <= 12) {
            ClientDiagnostics.completeWork(
                    DiagnosticStage.RECAP_BALLOT_TOOLTIP, work, wrapped.size(),
                    WorkOutcome.COMPLETED, null, null);
            return;
        }

        RecapTooltipViewport.Rect clip = new RecapTooltipViewport.Rect(
                frame.x() + 6, frame.y() + 6, frame.width() - 12, frame.height() - 12);
        graphics.enableScissor(clip.x(), clip.y(),
                clip.x() + clip.width(), clip.y() + clip.height());
        // The first line starts scroll pixels above the clip top.
        int y = clip.y() - scroll;
        for (FormattedCharSequence line : wrapped) {
            // Only lines overlapping the clip vertically are drawn and given link regions, but y
            // advances for every line.
            if (y + font.lineHeight > clip.y() && y < clip.y() + clip.height()) {
                graphics.text(font, line, clip.x(), y, 0xffffffff, true);
                links.line(font, line, clip.x(), y, clip, renderer);
            }
            y += font.lineHeight + 2;
        }
        graphics.disableScissor();
        // Runs after the scissor is disabled, so the highlight is not clipped to the text area.
        links.highlight(graphics, highlighted);
        ClientDiagnostics.completeWork(
                DiagnosticStage.RECAP_BALLOT_TOOLTIP, work, wrapped.size(),
                WorkOutcome.COMPLETED, null, null);
    }
}
