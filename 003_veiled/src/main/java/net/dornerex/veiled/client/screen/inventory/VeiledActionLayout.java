/*
 * Computes action-rail geometry as pure arithmetic: paging of variable-height groups, the slot of
 * a button inside vertically centred groups, the grid area left above a stack of context buttons,
 * and the positions of those context buttons. Context buttons stack upward from rail.bottom().
 * calculateGrid and contextFits both derive their limits from contextTop, so all three agree on
 * where the stack begins.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.dornerex.veiled.client.screen.widgets.UiRect;

/** Pure action-rail measurement used before creating client widgets. */
final class VeiledActionLayout {
    static final int ACTION_HEIGHT = 20;
    static final int ACTION_GAP = 4;
    static final int CONTEXT_WIDTH = 72;
    static final int CONTEXT_HEIGHT = ACTION_HEIGHT;
    static final int CONTEXT_GAP = ACTION_GAP;
    static final int SECTION_GAP = 6;

    private VeiledActionLayout() {}

    record ActionGrid(UiRect bounds, int pageSize) {}

    /**
     * Greedy and order-preserving: groups are added to the current page until the next one plus a
     * gap would overflow. For example, heights 40, 40 and 20 with a limit of 90 give pages [40,
     * 40] (84 used) and [20].
     */
    static <T> List<List<T>> paginate(List<T> groups, int height, ToIntFunction<T> itemHeight) {
        ArrayList<List<T>> pages = new ArrayList<>();
        ArrayList<T> current = new ArrayList<>();
        int used = 0;
        for (T group : groups) {
            int size = itemHeight.applyAsInt(group);
            // A single group taller than a page makes the whole result empty rather than a partial
            // list.
            if (size > height) return List.of();
            // The gap is only added between groups on the same page, never before the first one.
            int gap = current.isEmpty() ? 0 : ACTION_GAP;
            if (used + gap + size > height) {
                // current is reused for the next page, so each page is stored as an immutable
                // copy.
                pages.add(List.copyOf(current));
                current.clear();
                used = 0;
                gap = 0;
            }
            current.add(group);
            used += gap + size;
        }
        if (!current.isEmpty()) pages.add(List.copyOf(current));
        return List.copyOf(pages);
    }

    static UiRect groupButtonSlot(UiRect groupRegion,
                                  List<ActionButtonGroup> groups,
                                  int targetIndex,
                                  int rowIndex) {
        // Sum of group heights plus one gap between each pair. For example, groups of 40 and 20
        // give 64.
        int totalHeight = groups.stream().mapToInt(ActionButtonGroup::height).sum()
                + Math.max(0, groups.size() - 1) * ACTION_GAP;
        // Centres the block in the region, or top-aligns it when the groups are taller than the
        // region.
        int groupTop = groupRegion.top()
                + Math.max(0, (groupRegion.height() - totalHeight) / 2);
        // Skips the groups before the target, each with its trailing gap.
        for (int index = 0; index < targetIndex; index++) {
            groupTop += groups.get(index).height() + ACTION_GAP;
        }
        int top = groupTop + rowIndex * ACTION_HEIGHT;
        return new UiRect(groupRegion.left(), top, groupRegion.right(), top + ACTION_HEIGHT);
    }

    static ActionGrid calculateGrid(UiRect rail, int contextCount) {
        int labelTop = rail.top();
        // The grid ends one section gap plus 24 pixels above the context stack, and never above
        // the rail top.
        int labelBottom = Math.max(labelTop, contextTop(rail, contextCount) - SECTION_GAP - 3 * 8);
        // The first 24 pixels of the rail are left above the grid.
        int gridTop = labelTop + 3 * 8;
        // Rows of 24px cells, the last one without its trailing 4px gap
        int rows = Math.max(0, (labelBottom - gridTop + 4) / 24);
        // Rails narrower than 40 pixels get no grid rows at all.
        if (rail.width() < 40) rows = 0;
        return new ActionGrid(new UiRect(
                rail.left(), gridTop, rail.right(), labelBottom), rows);
    }

    static boolean contextFits(UiRect rail, int contextCount) {
        return rail.width() >= CONTEXT_WIDTH && contextTop(rail, contextCount) >= rail.top();
    }

    static int contextTop(UiRect rail, int contextCount) {
        // For example, bottom 200 and 3 contexts give 200 - 60 - 8 = 132.
        return rail.bottom() - contextCount * CONTEXT_HEIGHT - Math.max(0, contextCount - 1) * CONTEXT_GAP;
    }

    static UiRect contextSlot(UiRect rail, int contextCount, int index) {
        // Context buttons are centred horizontally in the rail.
        int left = rail.left() + (rail.width() - CONTEXT_WIDTH) / 2;
        int top = contextTop(rail, contextCount) + index * (CONTEXT_HEIGHT + CONTEXT_GAP);
        return new UiRect(left, top, left + CONTEXT_WIDTH, top + CONTEXT_HEIGHT);
    }
}
