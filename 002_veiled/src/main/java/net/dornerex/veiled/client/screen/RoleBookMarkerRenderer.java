/*
 * Draws the section marker tabs that stick up above the book's top edge and finds which tab the
 * mouse is over. extract and at share bounds, so the drawn tab and its click area always match.
 * The selected tab is 32 pixels tall against 16 for the others, and a hovered tab uses a
 * highlighted texture and is drawn slightly larger.
 */
package net.dornerex.veiled.client.screen;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class RoleBookMarkerRenderer {
    static final int WIDTH = 16;
    static final int HEIGHT = 32;
    static final int IDLE_VISIBLE_HEIGHT = 16;
    static final int OUTSIDE_BOOK = 9;
    static final int HOVER_OUTSET = 1;
    static final int TOP_RENDER_OVERHANG = 10;
    static final int SELECTED_OVERLAP = 23;

    void extract(GuiGraphicsExtractor graphics, UiRect book, RoleBookSection selectedSection,
                 int mouseX, int mouseY) {
        RoleBookSection[] sections = RoleBookSection.values();
        for (int index = 0; index < sections.length; index++) {
            RoleBookSection section = sections[index];
            UiRect bounds = bounds(book, index, section == selectedSection);
            boolean selected = section == selectedSection;
            boolean hovered = bounds.contains(mouseX, mouseY);
            // No suffix when not hovered, the full highlight for a hovered selected tab, and the
            // upper highlight for a hovered unselected tab.
            String state = !hovered ? "" : selected ? "_highlighted_full" : "_highlighted_upper";
            Identifier atlas = Identifier.fromNamespaceAndPath("veiled",
                    "textures/gui/sprites/ui/page_markers/"
                            + section.name().toLowerCase(Locale.ROOT) + state + ".png");
            // Hovered markers are drawn slightly larger and shifted up-left.
            int drawWidth = hovered ? 18 : WIDTH;
            // Hovering adds 2 pixels of height to the selected tab and 1 pixel to any other.
            int drawHeight = bounds.height() + (hovered ? (selected ? 2 : 1) : 0);
            int hoverOutset = hovered ? HOVER_OUTSET : 0;
            // Unhovered sprites are sampled as 32 pixels tall, so an idle unselected tab shows
            // only the upper 16 rows of its texture.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED, atlas, bounds.left() - hoverOutset, bounds.top() - hoverOutset, 0.0F, 0.0F,
                    drawWidth, drawHeight, drawWidth, drawHeight, drawWidth, hovered ? drawHeight : 32, -1);
        }
    }

    UiRect bounds(UiRect book, int index, boolean selected) {
        // Markers 0 to 2 sit on the left page and 3 to 5 on the right; for a book at x 0 that is
        // 240 wide, index 4 gives 120 + 60 - 8 = 172.
        int pageWidth = book.width() / 2;
        // Three markers per page, evenly spaced across the page width.
        int centre = book.left() + (index / 3) * pageWidth
                + pageWidth * (2 * (index % 3) + 1) / 6 - WIDTH / 2;
        // Every tab starts 9 pixels above the book's top edge.
        int top = book.top() - OUTSIDE_BOOK;
        return new UiRect(centre, top, centre + WIDTH, top + (selected ? HEIGHT : IDLE_VISIBLE_HEIGHT));
    }

    /**
     * Returns null when the point lies over no tab.
     */
    RoleBookSection at(UiRect book, RoleBookSection selected, double mouseX, double mouseY) {
        RoleBookSection[] sections = RoleBookSection.values();
        for (int index = 0; index < sections.length; index++) {
            if (bounds(book, index, sections[index] == selected).contains(mouseX, mouseY)) {
                return sections[index];
            }
        }
        return null;
    }
}
