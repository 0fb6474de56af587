package net.dornerex.veiled.game.mechanics.action.effect.knowledge;

/**
 * A public notice emitted by an ability action.
 *
 * <p>The title and subtitle are translation keys.</p>
 */
public record PublicNoticeEffect(String titleTranslationKey, String subtitleTranslationKey,
        String argument) {
    /**
     * The argument defaults to an empty string rather than null, so this form never yields a null
     * argument.
     */
    public PublicNoticeEffect(String titleTranslationKey, String subtitleTranslationKey) {
        this(titleTranslationKey, subtitleTranslationKey, "");
    }
}
