/*
 * Computes where the role book and its two pages sit on the left half of the screen above the
 * hotbar chrome, and places the letter area on the right half.
 */
package net.dornerex.veiled.client.screen;

final class RoleBookLayout {
    static final int SCREEN_MARGIN = 8;
    static final int PAGE_BUTTON_SIZE = 16;
    static final int HOTBAR_GAP = 8;
    static final int MARKER_GAP = 4;

    private RoleBookLayout() {
    }

    record Layout(UiRect book, UiRect leftPage, UiRect rightPage, UiRect leftBody, UiRect rightBody,
                  UiRect letterArea) {
        UiRect navigation(UiRect page, boolean next) {
            // The navigation button is a 16-pixel square in the bottom-right corner of the page
            // for next and the bottom-left corner for previous.
            int x = next ? page.right() - 16 : page.left();
            return new UiRect(x, page.bottom() - 16, x + 16, page.bottom());
        }
    }

    static Layout calculate(int screenWidth, int screenHeight) {
        // Content starts 14 pixels below the screen margin.
        int contentTop = SCREEN_MARGIN + 14;
        // contentBottom stays at least one pixel below contentTop, so the available height is
        // positive even on a tiny screen.
        int contentBottom = Math.max(contentTop + 1, HotbarLayout.chromeTop(screenHeight) - SCREEN_MARGIN);

        int availableWidth = Math.max(1, (screenWidth / 2) - SCREEN_MARGIN * 2);
        int availableHeight = Math.max(1, contentBottom - contentTop);

        // Keep a four-by-three aspect ratio.
        int bookWidth = availableWidth;
        // With 300 by 180 available, the height taken from the width is 225, which is too tall, so
        // the height becomes 180 and the width 240.
        int bookHeight = Math.round(bookWidth * 3.0F / 4.0F);
        if (bookHeight > availableHeight) {
            bookHeight = availableHeight;
            bookWidth = Math.min(availableWidth, Math.round(bookHeight * 4.0F / 3.0F));
        }
        // An even width lets the two page halves be equal; the height is then recomputed from the
        // final width and capped, so a width of 241 becomes 240 with a height of 180.
        if ((bookWidth & 1) != 0 && bookWidth > 1) {
            bookWidth--;
        }
        bookHeight = Math.min(availableHeight, Math.round(bookWidth * 3.0F / 4.0F));

        // The book is centred within the available area.
        int x = SCREEN_MARGIN + (availableWidth - bookWidth) / 2;
        int y = contentTop + (availableHeight - bookHeight) / 2;
        UiRect book = new UiRect(x, y, x + bookWidth, y + bookHeight);

        int centre = x + bookWidth / 2;
        int margin = 20;
        int gutter = 12;
        // Pages are inset 20 pixels from the book's edges and stop 12 pixels on either side of the
        // centre line.
        UiRect leftPage = new UiRect(x + margin, y + margin, centre - gutter, book.bottom() - margin);
        UiRect rightPage = new UiRect(centre + gutter, y + margin, book.right() - margin, book.bottom() - margin);

        // The body starts 27 pixels below the book's top, since that is larger than the 20-pixel
        // margin.
        int bodyTopInset = Math.max(margin, 27);
        int bodyTop = y + bodyTopInset;

        // Each body leaves PAGE_BUTTON_SIZE pixels at the bottom of its page for the navigation
        // buttons.
        UiRect leftBody = new UiRect(leftPage.left(), bodyTop, leftPage.right(), leftPage.bottom() - PAGE_BUTTON_SIZE);
        UiRect rightBody = new UiRect(rightPage.left(), bodyTop, rightPage.right(), rightPage.bottom() - PAGE_BUTTON_SIZE);
        UiRect letterArea = new UiRect(screenWidth / 2 + SCREEN_MARGIN, SCREEN_MARGIN,
                screenWidth - SCREEN_MARGIN, contentBottom);
        return new Layout(book, leftPage, rightPage, leftBody, rightBody, letterArea);
    }

}
