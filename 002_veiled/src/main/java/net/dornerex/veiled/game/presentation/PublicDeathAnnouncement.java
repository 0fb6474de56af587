/*
 * Carries a title translation key and one argument for a public death message.
 */
package net.dornerex.veiled.game.presentation;

public record PublicDeathAnnouncement(String titleTranslationKey, String argument) {
}
