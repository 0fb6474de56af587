/*
 * Turns catalogue rows into styled text components and splits the rows into pages that fit a body
 * rectangle. The entry overload of label trims a row with truncated until its word-wrapped form
 * fits the line budget of the button. height measures that same component, and paginate sums those
 * heights per page, so the measured and rendered text match. roles separately filters and sorts
 * one archetype's roles.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Eligibility presentation and body-safe pagination for one chapter catalogue. */
final class RoleBookRoleList {
    private RoleBookRoleList() {
    }

    /**
     * Keeps roles whose archetype string equals the section's constant name, sorted
     * case-insensitively by their name translated in the client's current language.
     */
    static List<RolePublicView> roles(final BookReferenceView view, final RoleArchetype section) {
        return view.roles().stream()
            .filter(role -> role.archetype().equals(section.name()))
            .sorted(Comparator.comparing(role -> Component.translatable(role.name()).getString(),
                String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    static Component label(
        final BookReferenceView view,
        final RolePublicView role,
        final boolean selected,
        final int width
    ) {
        Component name = VeiledRoleText.roleName(role);
        final RoleBookEligibility eligibility = RoleBookEligibility.of(view, role.id());
        // Roles that are only for reference are struck through.
        if (eligibility == RoleBookEligibility.REFERENCE_ONLY) {
            name = name.copy().withStyle(ChatFormatting.STRIKETHROUGH);
        }
        // Styling is applied to a copy, leaving the component returned by roleName as it was.
        MutableComponent label = selected ? name.copy().withStyle(ChatFormatting.BOLD) : name.copy();
        // Below 80 pixels the arrow is left out and eligibility is asked for its short suffix
        // instead.
        if (selected && width >= 80) {
            label = Component.literal("› ").withStyle(ChatFormatting.DARK_GRAY).append(label);
        }
        // On a MutableComponent this call changes the style in place, so it needs no assignment.
        label.withStyle(style -> style.withoutShadow());
        return label.append(eligibility.suffix(width < 80));
    }

    /** Measures a possibly selected entry using the same components the widgets render. */
    static Component label(
        final BookReferenceView view,
        final RoleBookSection.Entry entry,
        final boolean selected,
        final Font font,
        final UiRect bounds
    ) {
        // Headers get a two-space indent, purple bold text, no selection styling and no trimming.
        if (entry.sectionHeader()) {
            return Component.literal("  ")
                .append(entry.title().copy().withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD))
                .withStyle(style -> style.withoutShadow());
        }
        // Role rows reuse the role overload, which already applies bold and the arrow; only plain
        // title rows get them below, so no row receives the arrow twice.
        MutableComponent label = entry.role() != null
            ? label(view, entry.role(), selected, bounds.width()).copy()
            : entry.title().copy();
        if (entry.role() == null) {
            if (selected) {
                label.withStyle(ChatFormatting.BOLD);
            }
            if (selected && bounds.width() >= 80) {
                label = Component.literal("› ").withStyle(ChatFormatting.DARK_GRAY).append(label);
            }
        }
        // Two pixels of padding are reserved; with a height of 20 and a line height of 9, two
        // lines are allowed.
        final int maximumLines = Math.max(1, (bounds.height() - 2) / font.lineHeight);
        String raw = label.getString();
        // Trim until the label word-wraps inside the button; appending after all
        // trimming would leave an extra line of ellipsis outside the rectangle.
        int keep = raw.length();
        final MutableComponent full = label;
        // Each pass drops one code point from the kept prefix and rebuilds from the untrimmed
        // label, so the ellipsis is never trimmed itself; at keep 0 the loop stops even if the
        // text is still too tall.
        while (keep > 0 && font.split(label, Math.max(1, bounds.width())).size() > maximumLines) {
            keep = raw.offsetByCodePoints(keep, -1);
            label = truncated(full, keep);
        }
        return label.withStyle(style -> style.withoutShadow());
    }

    /** Keeps the first characters of a component with their own styles, then adds "…". */
    private static MutableComponent truncated(final Component source, final int keep) {
        // Walks the text pieces in order and copies at most keep characters while keeping each
        // piece's style; the ellipsis takes the style of the last copied piece, or the source's
        // own style if nothing was copied.
        final MutableComponent result = Component.empty();
        // Single-element arrays let the visitor lambda update these counters.
        final int[] remaining = {keep};
        final Style[] last = {source.getStyle()};
        source.visit((style, text) -> {
            if (remaining[0] > 0 && !text.isEmpty()) {
                final String part = text.substring(0, Math.min(text.length(), remaining[0]));
                result.append(Component.literal(part).setStyle(style));
                remaining[0] -= part.length();
                last[0] = style;
            }
            // Returning an empty Optional tells the visitor to go on to the next piece.
            return Optional.empty();
        }, Style.EMPTY);
        return result.append(Component.literal("…").setStyle(last[0]));
    }

    /** Natural height of a selectable or decorative entry, capped by its interaction area. */
    static int height(
        final BookReferenceView view,
        final RoleBookSection.Entry entry,
        final Font font,
        final UiRect bounds
    ) {
        final int maximum = bounds.height();
        // Non-header rows are measured as selected, so the bold and arrow variant is counted and
        // selecting a row cannot change its height.
        final int lines = font.split(label(view, entry, !entry.sectionHeader(), font, bounds),
            Math.max(1, bounds.width())).size();
        // Two wrapped lines with a line height of 9 give 20, capped at the body height.
        return Math.min(maximum, lines * font.lineHeight + 2);
    }

    /** Pages entries by height, keeping a section header together with the entry after it. */
    static List<List<RoleBookSection.Entry>> paginate(
        final BookReferenceView view,
        final List<RoleBookSection.Entry> entries,
        final UiRect bounds,
        final Font font
    ) {
        final List<List<RoleBookSection.Entry>> pages = new ArrayList<>();
        final List<RoleBookSection.Entry> current = new ArrayList<>();
        int occupied = 0;
        for (int index = 0; index < entries.size(); index++) {
            final RoleBookSection.Entry entry = entries.get(index);
            final int height = height(view, entry, font, bounds);
            // A header that fits but whose next entry would not starts a new page: with a body of
            // 100, 80 used, a header of 11 and a next entry of 20, the total of 111 forces the
            // break even though 91 would fit.
            final boolean headerAlone = entry.sectionHeader()
                && index + 1 < entries.size()
                && !current.isEmpty()
                && occupied + height + height(view, entries.get(index + 1), font, bounds) > bounds.height();
            // An entry taller than the body still goes onto a fresh empty page by itself and is
            // never dropped.
            if (!current.isEmpty() && (headerAlone || occupied + height > bounds.height())) {
                pages.add(List.copyOf(current));
                current.clear();
                occupied = 0;
            }
            current.add(entry);
            occupied += height;
        }
        if (!current.isEmpty()) {
            pages.add(List.copyOf(current));
        }
        // No entries still yields one empty page, so page 0 always exists.
        if (pages.isEmpty()) {
            pages.add(List.of());
        }
        return List.copyOf(pages);
    }
}
