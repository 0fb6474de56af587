/*
 * Holds one constant, the storage page size of six, and cannot be instantiated.
 */
package net.dornerex.veiled.game.items.item.popup;

public final class PopupPresentation {

    public static final int STORAGE_PAGE_SIZE = 6;

    private PopupPresentation() {}
}
