/*
 * Finds a spot for a caption card of a given size inside the GUI, keeping an 8 px margin and
 * avoiding protected rectangles. Candidate columns are the centre, both margins and the positions
 * just beside each protection; candidate rows are the top and bottom margins and the positions
 * just above and below each protection, all clamped inside the margin. Rows are tried top-down or
 * bottom-up depending on topFirst, columns in insertion order, and the first rectangle clear of
 * every protection wins. The result is null when nothing fits.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import net.dornerex.veiled.client.screen.widgets.UiRect;

final class OnboardingCaptionLayout {
    private static final int MARGIN = 8;

    private OnboardingCaptionLayout() {
    }

    static UiRect place(int guiWidth, int guiHeight, int width, int height, boolean topFirst,
            List<UiRect> protections) {
        // A card that cannot fit inside the margins is rejected outright; with a 400 px GUI, a
        // width of 390 exceeds 384 and returns null.
        if (width <= 0 || height <= 0 || width > guiWidth - MARGIN * 2 || height > guiHeight - MARGIN * 2) {
            return null;
        }
        int maxLeft = guiWidth - width - MARGIN;
        int maxTop = guiHeight - height - MARGIN;
        LinkedHashSet<Integer> columns = new LinkedHashSet<>();
        // The linked set drops duplicate coordinates but keeps the centre column as the first one
        // tried.
        columns.add((guiWidth - width) / 2);
        columns.add(MARGIN);
        columns.add(maxLeft);
        LinkedHashSet<Integer> rows = new LinkedHashSet<>();
        rows.add(MARGIN);
        rows.add(maxTop);
        for (UiRect protection : protections) {
            columns.add(Math.clamp(protection.left() - width, MARGIN, maxLeft));
            columns.add(Math.clamp(protection.right(), MARGIN, maxLeft));
            rows.add(Math.clamp(protection.top() - height, MARGIN, maxTop));
            rows.add(Math.clamp(protection.bottom(), MARGIN, maxTop));
        }
        Stream<Integer> ordered = topFirst ? rows.stream().sorted() : rows.stream().sorted(Comparator.reverseOrder());
        return ordered
                .flatMap(top -> columns.stream().map(left -> new UiRect(left, top, left + width, top + height)))
                .filter(candidate -> protections.stream().noneMatch(protection -> overlaps(candidate, protection)))
                .findFirst()
                .orElse(null);
    }

    private static boolean overlaps(UiRect left, UiRect right) {
        // Protections with zero or negative size never block a candidate.
        if (right.width() <= 0 || right.height() <= 0) {
            return false;
        }
        // Strict comparisons mean a card that only touches a protection's edge does not overlap
        // it.
        return left.left() < right.right() && left.right() > right.left()
                && left.top() < right.bottom() && left.bottom() > right.top();
    }
}
