/*
 * Holds title and subtitle translation keys plus one argument for a public notice.
 */
package net.dornerex.veiled.game.action;

public record PublicNoticeEffect(String titleTranslationKey, String subtitleTranslationKey, String argument) {
    public PublicNoticeEffect(String titleTranslationKey, String subtitleTranslationKey) {
        this(titleTranslationKey, subtitleTranslationKey, "");
    }
}
