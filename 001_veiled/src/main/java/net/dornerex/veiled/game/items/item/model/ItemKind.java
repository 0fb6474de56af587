/*
 * Every item kind; the standard registry defines each of them, LENS three times and the rest once.
 */
package net.dornerex.veiled.game.items.item.model;

public enum ItemKind {
    NOTEBOOK,
    TORN_PAGE,
    SEAL,
    LETTER,
    CONTRACT,
    LAST_WILL,
    DOCUMENT_FOLDER,
    CAMERA,
    FILM_BW,
    FILM_COLOR,
    LENS,
    FLASHBULB,
    CASSETTE,
    PHOTOGRAPH,
    CROWBAR,
    LOCKPICK,
    FINGERPRINT_POWDER,
    LANTERN,
    CAMERA_CASE,
    GRIMOIRE
}
