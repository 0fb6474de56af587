/*
 * Public announcement record holding a sequence number, a round, title and subtitle translation
 * keys, and one argument.
 */
package net.dornerex.veiled.game.presentation;

public record PublicDeclaration(
        long sequence,
        int round,
        String titleTranslationKey,
        String subtitleTranslationKey,
        String argument) {
}
