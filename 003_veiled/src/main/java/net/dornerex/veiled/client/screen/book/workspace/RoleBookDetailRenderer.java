/*
 * Builds paged text for a role book entry. Heading and body are wrapped to the bounds width, the
 * body is cut into page-sized chunks, and a hit box is recorded for every character whose style
 * carries an insertion. extract draws one page from the resulting Pages, and roleLinkAt hit-tests
 * on the same page index, so both expect Pages built with the same font and bounds. Entries
 * holding a role use the role layout; others show their title and description.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.book.reference.RoleBookText;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTextRenderer;
import net.dornerex.veiled.client.screen.setup.roster.RoleScoreText;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Renders the selected scroll body into lines that already satisfy the local page capacity. */
final class RoleBookDetailRenderer {
    /**
     * The heading is shared by every page, body holds one line list per page, and each link
     * records the page it lies on.
     */
    record Pages(List<FormattedCharSequence> heading, List<List<FormattedCharSequence>> body, List<RoleBookLinkHit> roleLinks) {}

    Pages paginate(Font font, RoleBookSection.Entry entry, UiRect bounds) {
        if (entry.role() != null) return paginate(font, entry.role(), bounds);
        int width = Math.max(1, bounds.width());
        var heading = new java.util.ArrayList<>(font.split(ink(entry.title().copy().withStyle(net.minecraft.ChatFormatting.BOLD)), width));
        var lines = new java.util.ArrayList<>(font.split(RoleBookText.translated(entry.description()), width));
        return paginate(font, heading, lines, bounds);
    }

    /**
     * The heading is the bold role name, then "archetype · team". The body is timing, the ability
     * and after-death blocks, then complexity, stability and mimicry metrics.
     */
    Pages paginate(Font font, RolePublicView role, UiRect bounds) {
        int width = Math.max(1, bounds.width());
        List<FormattedCharSequence> heading = new ArrayList<>();
        heading.addAll(font.split(ink(VeiledRoleText.roleName(role).copy().withStyle(net.minecraft.ChatFormatting.BOLD)), width));
        Component identity = Component.empty()
                .append(VeiledRoleText.archetype(role))
                .append(Component.literal(" · ").withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
                .append(VeiledRoleText.team(role));
        heading.addAll(font.split(ink(identity), width));
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(font.split(ink(VeiledRoleText.timing(role)), width));
        appendBlock(lines, font, width, "screen.veiled.role.ability", role.ability());
        appendBlock(lines, font, width, "screen.veiled.role.after_death", role.afterDeath());
        lines.addAll(font.split(ink(RoleScoreText.metric("complexity", role.complexity())), width));
        lines.addAll(font.split(ink(RoleScoreText.metric("stability", role.stability())), width));
        // Mimicry shows a number only for a GOOD team with a non-negative value; anything else
        // shows the not-applicable text.
        Component mimicry = role.mimicry() >= 0 && role.team().equals("GOOD")
                ? Component.literal(Integer.toString(role.mimicry()))
                : Component.translatable("screen.veiled.role.not_applicable");
        lines.addAll(font.split(ink(RoleScoreText.metric("mimicry", mimicry)), width));
        return paginate(font, heading, lines, bounds);
    }

    private Pages paginate(Font font, List<FormattedCharSequence> heading, List<FormattedCharSequence> lines, UiRect bounds) {
        // When the heading alone fills a page, it becomes part of the body. Otherwise every page
        // repeats the heading above its share of the body lines.
        boolean headingEmbedded = bounds.height() / font.lineHeight <= heading.size();
        // Example: lineHeight 9 and height 40 fit 4 lines. A 2-line heading leaves 2 body lines
        // per page, while a 4-line heading is moved into the body.
        if (headingEmbedded) {
            lines.addAll(0, heading);
            heading = new ArrayList<>();
        }

        // The floor of 1 matters when bounds are shorter than one line. Capacity 0 embeds the
        // heading, and pages still take one line each.
        int bodySize = Math.max(1, bounds.height() / font.lineHeight - heading.size());
        List<List<FormattedCharSequence>> body = new ArrayList<>();
        for (int offset = 0; offset < lines.size(); offset += bodySize) {
            body.add(List.copyOf(lines.subList(offset, Math.min(lines.size(), offset + bodySize))));
        }
        // Ensures at least one page, so page 0 is always valid even for empty text.
        if (body.isEmpty()) body.add(List.of());

        List<RoleBookLinkHit> links = new ArrayList<>();
        // Links are computed per page over heading plus body, so links in a repeated heading are
        // recorded once for each page.
        for (int page = 0; page < body.size(); page++) {
            List<FormattedCharSequence> visible = new ArrayList<>(heading);
            visible.addAll(body.get(page));
            for (int line = 0; line < visible.size(); line++) {
                int pageIndex = page;
                int lineTop = bounds.top() + line * font.lineHeight;
                int[] x = {bounds.left()};
                // Walks each code point, measuring its width to track x from bounds.left. Every
                // character with an insertion gets a one-character, one-line-tall box. A "role:"
                // prefix is stripped and other insertions are kept whole.
                visible.get(line).accept((index, style, codePoint) -> {
                    int charWidth = font.width(FormattedCharSequence.codepoint(codePoint, style));
                    String target = style.getInsertion();
                    if (target != null && target.startsWith("role:")) target = target.substring("role:".length());
                    if (target != null) links.add(new RoleBookLinkHit(new UiRect(x[0], lineTop, x[0] + charWidth, lineTop + font.lineHeight), target, pageIndex));
                    x[0] += charWidth;
                    return true;
                });
            }
        }
        return new Pages(List.copyOf(heading), List.copyOf(body), links);
    }

    /**
     * Gives uncoloured text dark gray and removes the shadow, leaving explicit colours as they
     * are.
     */
    private static Component ink(Component text) {
        return text.copy().withStyle(style -> (style.getColor() == null
                ? style.withColor(net.minecraft.ChatFormatting.DARK_GRAY)
                : style).withoutShadow());
    }

    /**
     * Adds a bold translated label, then the translated block text, each wrapped to width.
     */
    private static void appendBlock(List<FormattedCharSequence> lines, Font font, int width, String title, String key) {
        var label = font.split(ink(Component.translatable(title).withStyle(net.minecraft.ChatFormatting.BOLD)), width);
        lines.addAll(label);
        var text = font.split(RoleBookText.translated(key), width);
        lines.addAll(text);
    }

    /**
     * Zero-size bounds draw nothing. Otherwise page must be a valid index into pages.body().
     */
    void extract(GuiGraphicsExtractor graphics, Font font, Pages pages, int page, UiRect bounds) {
        if (bounds.width() == 0 || bounds.height() == 0) return;
        // The body starts at the y returned after the heading, directly below it.
        int y = RoleBookTextRenderer.drawLines(graphics, font, pages.heading(), bounds.left(), bounds.top());
        RoleBookTextRenderer.drawLines(graphics, font, pages.body().get(page), bounds.left(), y);
    }

    /**
     * Returns the first link on the given page whose box contains the point, or null.
     */
    RoleBookLinkHit roleLinkAt(Pages pages, int page, double x, double y) {
        return pages.roleLinks().stream()
                .filter(link -> link.page() == page && link.bounds().contains(x, y))
                .findFirst()
                .orElse(null);
    }
}
