/*
 * Turns a role book entry into wrapped lines and splits them into a heading, repeated on every
 * page, plus body pages sized to the bounds. It also records a hit rectangle for each glyph whose
 * style carries an insertion, so a click can open the linked role. paginate builds Pages once;
 * extract then draws one page and roleLinkAt hit-tests against the same Pages, so both must get
 * the page index and bounds used when paginating. Role-backed entries use the role layout, and
 * other entries show only a title and a description.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.network.view.RolePublicView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class RoleBookDetailRenderer {
    /**
     * The heading lines appear on every page, body holds one line list per page, and each link hit
     * carries the page it belongs to.
     */
    record Pages(List<FormattedCharSequence> heading, List<List<FormattedCharSequence>> body,
                 List<RoleBookLinkHit> roleLinks) {
    }

    Pages paginate(Font font, RoleBookSection.Entry entry, UiRect bounds) {
        // Entries that carry a role use the full role layout instead of their own title and
        // description.
        if (entry.role() != null) {
            return paginate(font, entry.role(), bounds);
        }
        // The wrap width is kept at least 1 even when the bounds have no width.
        int width = Math.max(1, bounds.width());
        List<FormattedCharSequence> heading = new ArrayList<>(font.split(ink(entry.title().copy().withStyle(ChatFormatting.BOLD)), width));
        List<FormattedCharSequence> lines = new ArrayList<>(
                font.split(RoleBookText.translated(entry.description()), width));
        return paginate(font, heading, lines, bounds);
    }

    Pages paginate(Font font, RolePublicView role, UiRect bounds) {
        int width = Math.max(1, bounds.width());
        List<FormattedCharSequence> heading = new ArrayList<>();
        heading.addAll(font.split(ink(VeiledRoleText.roleName(role).copy().withStyle(ChatFormatting.BOLD)), width));

        // Builds one descriptor line of the form archetype · team, with a dark gray separator.
        net.minecraft.network.chat.MutableComponent descriptor = Component.empty();
        descriptor.append(VeiledRoleText.archetype(role))
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(VeiledRoleText.team(role));
        heading.addAll(font.split(ink(descriptor), width));

        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(font.split(ink(VeiledRoleText.timing(role)), width));
        appendBlock(lines, font, width, "screen.veiled.role.ability", role.ability());
        appendBlock(lines, font, width, "screen.veiled.role.after_death", role.afterDeath());
        lines.addAll(font.split(ink(RoleScoreText.metric("complexity", role.complexity())), width));
        lines.addAll(font.split(ink(RoleScoreText.metric("stability", role.stability())), width));
        // Mimicry shows its number only for a GOOD-team role with a value of zero or more; for
        // example 3 on the GOOD team shows "3", while -1, or any other team, shows not applicable.
        Component mimicryValue = role.mimicry() >= 0 && role.team().equals("GOOD")
                ? Component.literal(Integer.toString(role.mimicry()))
                : Component.translatable("screen.veiled.role.not_applicable");
        lines.addAll(font.split(ink(RoleScoreText.metric("mimicry", mimicryValue)), width));
        return paginate(font, heading, lines, bounds);
    }

    private Pages paginate(Font font, List<FormattedCharSequence> heading,
                           List<FormattedCharSequence> lines, UiRect bounds) {
        // Lines that fit on one page; for example, a height of 90 with a line height of 9 gives
        // 10.
        int capacity = bounds.height() / font.lineHeight;
        // When the heading alone would fill the page, it is moved into the body so pages can still
        // hold body text; for example, a 3-line heading with a capacity of 3 is merged.
        if (capacity <= heading.size()) {
            lines.addAll(0, heading);
            heading.clear();
        }
        // At least one body line per page keeps the loop below advancing, even when the bounds are
        // shorter than one line.
        int bodyCapacity = Math.max(1, capacity - heading.size());
        List<List<FormattedCharSequence>> body = new ArrayList<>();
        // Cuts the lines into pages of bodyCapacity lines; 25 lines with a capacity of 10 give
        // pages of 10, 10 and 5 lines.
        for (int index = 0; index < lines.size(); index += bodyCapacity) {
            body.add(List.copyOf(lines.subList(index, Math.min(lines.size(), index + bodyCapacity))));
        }
        // There is always at least one page, so page 0 can be drawn even when there are no lines.
        if (body.isEmpty()) {
            body.add(List.of());
        }
        List<RoleBookLinkHit> links = new ArrayList<>();
        // Link positions are computed page by page because the heading repeats and pushes each
        // page's body down by the same amount.
        for (int page = 0; page < body.size(); page++) {
            int pageIndex = page;
            List<FormattedCharSequence> visibleLines = new ArrayList<>(heading);
            visibleLines.addAll(body.get(page));
            for (int line = 0; line < visibleLines.size(); line++) {
                int y = bounds.top() + line * font.lineHeight;
                // A one-element array holds the running x, because the lambda cannot assign to a
                // captured local.
                int[] x = {bounds.left()};
                visibleLines.get(line).accept((index, style, codePoint) -> {
                    int glyphWidth = font.width(FormattedCharSequence.codepoint(codePoint, style));
                    // The style insertion carries the link's role id; each glyph gets its own
                    // rectangle, so a link several letters long yields several adjacent hits.
                    String action = style.getInsertion();
                    if (action != null) {
                        links.add(new RoleBookLinkHit(
                                new UiRect(x[0], y, x[0] + glyphWidth, y + font.lineHeight),
                                action,
                                pageIndex));
                    }
                    x[0] += glyphWidth;
                    return true;
                });
            }
        }
        return new Pages(List.copyOf(heading), List.copyOf(body), links);
    }

    /**
     * Spans without a colour default to dark gray; existing colours are kept.
     * Shadows are removed throughout.
     */
    private static Component ink(Component text) {
        return text.copy().withStyle(style -> (style.getColor() == null ? style.withColor(ChatFormatting.DARK_GRAY)
                : style).withoutShadow());
    }

    /**
     * Adds a bold inked title and then the translated body text, both wrapped to the width.
     */
    private static void appendBlock(List<FormattedCharSequence> lines, Font font, int width,
                                    String titleKey, String body) {
        lines.addAll(font.split(ink(Component.translatable(titleKey).withStyle(ChatFormatting.BOLD)), width));
        lines.addAll(font.split(RoleBookText.translated(body), width));
    }

    void extract(GuiGraphicsExtractor graphics, Font font, Pages pages, int page, UiRect bounds) {
        // Zero-size bounds draw nothing; otherwise page must be a valid index into body.
        if (bounds.width() == 0 || bounds.height() == 0) return;
        // The body starts at the y returned after the heading is drawn, so it lines up with the
        // positions used for the link hits.
        int y = RoleBookTextRenderer.drawLines(graphics, font, pages.heading(), bounds.left(), bounds.top());
        RoleBookTextRenderer.drawLines(graphics, font, pages.body().get(page), bounds.left(), y);
    }

    /**
     * Returns the first link on the given page that contains the point, or null.
     */
    RoleBookLinkHit roleLinkAt(Pages pages, int page, double mouseX, double mouseY) {
        for (RoleBookLinkHit link : pages.roleLinks()) {
            if (link.page() == page && link.bounds().contains(mouseX, mouseY)) {
                return link;
            }
        }
        return null;
    }
}
