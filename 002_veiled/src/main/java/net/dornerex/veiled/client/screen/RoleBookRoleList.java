/*
 * Builds the left-hand list of the role book: which roles belong to a chapter, how each entry's
 * label is styled and truncated, how tall each entry is, and how the entries split into pages.
 * paginate calls height for every entry, and height renders label, so all three must wrap at the
 * same width to agree on line counts. The width limit of 80 is used in three places to switch
 * between the full form and the compact form of a label.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class RoleBookRoleList {

    private RoleBookRoleList() {}

    /**
     * Roles match when their archetype string equals the chapter's enum name. They are sorted by
     * translated name, ignoring case, so the order follows the client language.
     */
    static List<RolePublicView> roles(BookReferenceView view, RoleArchetype chapter) {
        return view.roles().stream().filter(r -> r.archetype().equals(chapter.name())).sorted(Comparator.comparing(r -> Component.translatable(r.name()).getString(), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * A role that is only for reference is struck through. When selected it is bold, and the "› "
     * marker is added only at a width of 80 or more. The eligibility suffix gets the compact flag
     * below that width.
     */
    static Component label(BookReferenceView view, RolePublicView role, boolean selected, int width) {
        Component name = VeiledRoleText.roleName(role);
        RoleBookEligibility eligibility = RoleBookEligibility.of(view, role.id());
        if (eligibility == RoleBookEligibility.REFERENCE_ONLY) {
            name = name.copy().withStyle(ChatFormatting.STRIKETHROUGH);
        }
        MutableComponent label = selected ? name.copy().withStyle(ChatFormatting.BOLD) : name.copy();
        if (selected && width >= 80) {
            label = Component.literal("› ").withStyle(ChatFormatting.DARK_GRAY).append(label);
        }
        label.withStyle(s -> s.withoutShadow());
        return label.append(eligibility.suffix(width < 80));
    }

    /**
     * Section headers are indented by two spaces, are never truncated and never show selection.
     * Entries without a role, such as terms and section intros, get the same bold and marker
     * treatment by hand.
     */
    static Component label(BookReferenceView view, RoleBookSection.Entry entry, boolean selected, Font font, UiRect bounds) {
        if (entry.sectionHeader()) {
            return Component.literal("  ").append(entry.title().copy().withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)).withStyle(s -> s.withoutShadow());
        }
        MutableComponent label = entry.role() != null ? label(view, entry.role(), selected, bounds.width()).copy() : entry.title().copy();
        if (entry.role() == null) {
            if (selected) label.withStyle(ChatFormatting.BOLD);
            if (selected && bounds.width() >= 80) label = Component.literal("› ").withStyle(ChatFormatting.DARK_GRAY).append(label);
        }
        // Lines that fit after 2 pixels of padding, at least one; e.g. a height of 20 and a line
        // height of 9 give 2 lines.
        int maxLines = Math.max(1, (bounds.height() - 2) / font.lineHeight);
        String full = label.getString();
        // Trim one code point at a time until the label fits within the available lines
        for (int length = full.length(); length > 0 && font.split(label, Math.max(1, bounds.width())).size() > maxLines; label = Component.literal(full.substring(0, (length = full.offsetByCodePoints(length, -1))) + "…").setStyle(label.getStyle())) {
        }
        return label.withStyle(s -> s.withoutShadow());
    }

    /**
     * Lines times line height plus 2 pixels of padding, capped at the pane height. Entries other
     * than headers are measured in their selected form, the bold one with the marker, so the space
     * reserved for them covers that form.
     */
    static int height(BookReferenceView view, RoleBookSection.Entry entry, Font font, UiRect bounds) {
        return Math.min(bounds.height(), font.split(label(view, entry, !entry.sectionHeader(), font, bounds), Math.max(1, bounds.width())).size() * font.lineHeight + 2);
    }

    /**
     * Fills pages greedily. An entry taller than the pane still gets a page of its own, because a
     * page is only closed when it is not empty. The result always holds at least one page, which
     * is empty when there are no entries.
     */
    static List<List<RoleBookSection.Entry>> paginate(BookReferenceView view, List<RoleBookSection.Entry> roles, UiRect bounds, Font font) {
        List<List<RoleBookSection.Entry>> pages = new ArrayList<>();
        List<RoleBookSection.Entry> current = new ArrayList<>();
        int used = 0;
        for (int index = 0; index < roles.size(); index++) {
            RoleBookSection.Entry role = roles.get(index);
            int height = height(view, role, font, bounds);
            // Keeps a header with the entry after it: with a pane of 100, 80 used, a header of 12
            // and a next entry of 20, 112 is more than 100, so the page breaks before the header.
            if (role.sectionHeader() && index + 1 < roles.size() && !current.isEmpty() && used + height + height(view, roles.get(index + 1), font, bounds) > bounds.height()) {
                pages.add(List.copyOf(current));
                current.clear();
                used = 0;
            }
            if (!current.isEmpty() && used + height > bounds.height()) {
                pages.add(List.copyOf(current));
                current.clear();
                used = 0;
            }
            current.add(role);
            used += height;
        }
        if (!current.isEmpty()) pages.add(List.copyOf(current));
        if (pages.isEmpty()) pages.add(List.of());
        return List.copyOf(pages);
    }
}
