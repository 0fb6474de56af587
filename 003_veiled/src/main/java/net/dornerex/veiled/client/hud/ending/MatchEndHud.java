/*
 * Draws the end-of-match text overlay. It shows the player's personal result and the winning team
 * first. Once a recap is available, it adds the story title and then the subtitle entries,
 * revealed one by one on a tick schedule carried by the payload. Revealed entries are word-wrapped
 * into a clipped, scrollable region whose offset lives in static fields shared by render, the
 * wheel handler scroll and reset. Without reset, one match's scroll offset and follow flag carry
 * into the next overlay. The boolean from render reports whether the sequence has fully played out
 * and fits on screen.
 */
package net.dornerex.veiled.client.hud.ending;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.recap.RecapTextRenderer;
import net.dornerex.veiled.network.recap.MatchEndPayload;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MatchEndHud {
    /**
     * Pixel offset of the entry region, from 0 at the top up to maximumScroll.
     */
    private static int scroll;
    private static int maximumScroll;
    /**
     * Entry count seen at the previous render, used to detect newly revealed entries.
     */
    private static int revealed;
    /**
     * True while the view is pinned to the bottom; newly revealed entries then pull the scroll
     * down to them.
     */
    private static boolean follow = true;

    private MatchEndHud() {
    }

    public static boolean render(final GuiGraphicsExtractor graphics, final MatchEndPayload sample, final MatchRecap recap) {
        final Minecraft client = Minecraft.getInstance();
        final Font font = client.font;
        int y = 35;
        y = line(
                graphics,
                Component.translatable("result.veiled.personal." + sample.personal().name().toLowerCase(Locale.ROOT)),
                y
        );
        y = line(
                graphics,
                Component.translatable("result.veiled.winning." + sample.winningTeam().name().toLowerCase(Locale.ROOT)),
                y
        );

        if (recap == null) {
            line(graphics, Component.translatable("result.veiled.details_pending"), y + 6);
            return false;
        }
        // Before the title's scheduled tick only the two result lines are drawn.
        if (sample.elapsedTicks() < sample.titleOffset()) {
            return false;
        }

        final RecapTextRenderer renderer = new RecapTextRenderer(recap);
        final boolean reducedMotion = ClientMatchRecapStore.settings().reducedMotion();
        y = line(
                graphics,
                renderer.message(recap.story().title()),
                y + 6,
                revealColor(sample.elapsedTicks() - sample.titleOffset(), reducedMotion)
        );
        int revealedEntries = 0;
        if (sample.elapsedTicks() >= sample.firstEntryOffset()) {
            // A zero gap reveals every entry at once
            final long reached = sample.entryGapTicks() == 0L ? Long.MAX_VALUE
                    : (sample.elapsedTicks() - sample.firstEntryOffset()) / sample.entryGapTicks();
            // Example: with firstEntryOffset 40, gap 10 and elapsed 65, reached is 2, so three
            // entries show. Once reached meets entryCount - 1 the count is capped, which also
            // keeps the int cast in range; an entryCount of 0 yields 0.
            revealedEntries = reached >= sample.entryCount() - 1L ? sample.entryCount() : (int) reached + 1;
        }

        final int scrollTop = y + 6;
        final int scrollBottom = graphics.guiHeight() - 36;
        // On a window too short for any entries, nothing is scrolled or drawn and the scroll state
        // keeps its old values.
        if (scrollBottom <= scrollTop) {
            return false;
        }

        final List<FormattedCharSequence> lines = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        for (int entry = 0; entry < revealedEntries; entry++) {
            final List<FormattedCharSequence> entryLines =
                    font.split(renderer.message(recap.story().subtitles().get(entry).message()),
                            Math.max(1, graphics.guiWidth() - 32));
            // Each entry fades on its own clock, which starts at that entry's reveal tick.
            final int color = revealColor(sample.elapsedTicks() - sample.firstEntryOffset() - entry * sample.entryGapTicks(),
                    reducedMotion);
            lines.addAll(entryLines);
            final int entryColor = color;
            entryLines.forEach(ignored -> colors.add(entryColor));
        }
        // Height of the wrapped text beyond the viewport; zero when everything fits.
        maximumScroll = Math.max(0, lines.size() * font.lineHeight - (scrollBottom - scrollTop));
        // Jumps to the bottom only when new entries arrived and the user has not scrolled away.
        if (follow && revealedEntries != revealed) {
            scroll = maximumScroll;
        }
        revealed = revealedEntries;
        // Re-clamped because maximumScroll can shrink between frames, for example when the GUI
        // gets taller.
        scroll = Math.clamp(scroll, 0, maximumScroll);
        // The scissor keeps scrolled lines from overlapping the title above or the footer below.
        graphics.enableScissor(0, scrollTop, graphics.guiWidth(), scrollBottom);
        int entryY = scrollTop - scroll;
        for (int line = 0; line < lines.size(); line++) {
            final FormattedCharSequence text = lines.get(line);
            graphics.text(
                    font,
                    text,
                    (graphics.guiWidth() - font.width(text)) / 2,
                    entryY,
                    colors.get(line),
                    true
            );
            entryY += font.lineHeight;
        }
        graphics.disableScissor();
        // The footer sits at 22 pixels from the bottom, below the scissor region that ends 36
        // pixels up.
        if (!sample.complete()) {
            line(graphics, Component.translatable("result.veiled.complete_recap"), graphics.guiHeight() - 22);
        }
        // True only after completion, with every entry revealed, no overflow, a focused window and
        // no screen open.
        return sample.complete() && revealedEntries == sample.entryCount()
                && maximumScroll == 0
                && client.getWindow().isFocused()
                && client.gui.screen() == null;
    }

    /**
     * Each wheel notch moves three lines, and positive values scroll up; with a 9-pixel line
     * height, 1.0 moves 27 pixels. Returns false and changes nothing when the content fits.
     */
    public static boolean scroll(double vertical) {
        if (maximumScroll == 0) {
            return false;
        }
        scroll = Math.clamp(scroll - (int) Math.round(
                        vertical * Minecraft.getInstance().font.lineHeight * 3),
                0,
                maximumScroll);
        // Scrolling back to the bottom re-enables auto-follow; any other position disables it.
        follow = scroll == maximumScroll;
        return true;
    }

    public static void reset() {
        revealed = 0;
        maximumScroll = 0;
        scroll = 0;
        follow = true;
    }

    private static int revealColor(final long elapsed, final boolean reducedMotion) {
        // Alpha rises from 204 to 255 over six ticks, so elapsed 3 gives 204 + 25 = 229. Reduced
        // motion shows full opacity at once.
        final int alpha = reducedMotion ? 255 : 204 + (int) (51 * Math.clamp(elapsed / 6.0D, 0.0D, 1.0D));
        return alpha << 24 | 0xffffff;
    }

    private static int line(final GuiGraphicsExtractor graphics, final Component text, final int y) {
        return line(graphics, text, y, 0xffffffff);
    }

    /**
     * Wraps to the GUI width less 32 pixels (at least 1), centres each line and returns the y just
     * below the last one.
     */
    private static int line(final GuiGraphicsExtractor graphics, final Component text, final int y, final int color) {
        final Font font = Minecraft.getInstance().font;
        int nextY = y;
        for (final FormattedCharSequence line : font.split(text, Math.max(1, graphics.guiWidth() - 32))) {
            graphics.text(font, line, (graphics.guiWidth() - font.width(line)) / 2, nextY, color, true);
            nextY += font.lineHeight;
        }
        return nextY;
    }
}
