/*
 * Draws one page-marker sprite per RoleBookSection above the book's top edge and hit-tests the
 * markers. Both extract and at build each rectangle through bounds with the same active flag, so
 * what is drawn and what is clickable agree. Sections are laid out by ordinal, three per page, and
 * the active one is drawn twice as tall. Hovering swaps in a highlighted sprite that bleeds one
 * pixel out from the hit rectangle.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.Locale;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Physical, edition-owned markers along the opening rather than ordinary two-state buttons. */
final class RoleBookMarkerRenderer {
    static final int WIDTH = 16;
    static final int HEIGHT = 32;
    static final int IDLE_VISIBLE_HEIGHT = 16;
    /**
     * Markers start this many pixels above the book's top edge.
     */
    static final int OUTSIDE_BOOK = 9;
    static final int HOVER_OUTSET = 1;
    static final int TOP_RENDER_OVERHANG = 10;
    static final int SELECTED_OVERLAP = 23;

    void extract(
        final GuiGraphicsExtractor graphics,
        final UiRect book,
        final RoleBookSection active,
        final int mouseX,
        final int mouseY
    ) {
        final RoleBookSection[] sections = RoleBookSection.values();
        for (int index = 0; index < sections.length; index++) {
            final RoleBookSection section = sections[index];
            final UiRect rect = bounds(book, index, section == active);
            final boolean hovered = rect.contains(mouseX, mouseY);
            // Idle markers use the base sprite; a hovered marker uses the full highlight when
            // active and the upper highlight otherwise.
            final String state = !hovered ? "" : section == active ? "_highlighted_full" : "_highlighted_upper";
            final Identifier texture = Veiled.id(
                "textures/gui/sprites/ui/page_markers/"
                    + section.name().toLowerCase(Locale.ROOT) + state + ".png");
            // Visual bleed is outer-left/top/right only, so the integer hit rectangle stays stable.
            final int textureWidth = hovered ? WIDTH + 2 : WIDTH;
            // A hovered idle 16x16 rectangle is drawn as 18x17 from (left - 1, top - 1); an active
            // one gains two extra rows instead of one.
            final int textureHeight = rect.height() + (hovered ? (section == active ? 2 : 1) : 0);
            final int overshoot = hovered ? 1 : 0;
            // When not hovered, the texture sheet is treated as HEIGHT tall, so an idle 16-pixel
            // rectangle shows only the upper half of the 32-pixel sprite; hovered textures are
            // drawn whole at their own size.
            graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                rect.left() - overshoot,
                rect.top() - overshoot,
                0.0F,
                0.0F,
                textureWidth,
                textureHeight,
                textureWidth,
                hovered ? textureHeight : HEIGHT,
                -1);
        }
    }

    UiRect bounds(final UiRect book, final int index, final boolean active) {
        final int pageWidth = book.width() / 2;
        // Index 0-2 land on the left page and 3-5 on the right page, each in slot 0, 1 or 2.
        final int group = index / 3;
        final int slot = index % 3;
        final int pageLeft = book.left() + group * pageWidth;
        // Three markers per page, each centered in its own third of the page width.
        final int gutter = pageLeft + pageWidth * (2 * slot + 1) / 6;
        // Centres the 16-wide marker on that point; pageLeft 100, pageWidth 150 and slot 0 give a
        // centre of 125 and a left edge of 117.
        final int rawLeft = gutter - WIDTH / 2;
        final int rawTop = book.top() - OUTSIDE_BOOK;
        // Anchor for the full height so the selected/full sprite cannot float above an idle bookmark.
        return new UiRect(rawLeft, rawTop, rawLeft + WIDTH, rawTop + (active ? HEIGHT : IDLE_VISIBLE_HEIGHT));
    }

    /**
     * Tests the sections in ordinal order and returns the first whose rectangle contains the
     * point, or null if none does; the active section is tested with its taller rectangle.
     */
    RoleBookSection at(
        final UiRect book,
        final RoleBookSection active,
        final double x,
        final double y
    ) {
        final RoleBookSection[] sections = RoleBookSection.values();
        for (int index = 0; index < sections.length; index++) {
            if (bounds(book, index, sections[index] == active).contains(x, y)) {
                return sections[index];
            }
        }
        return null;
    }
}
