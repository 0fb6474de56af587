/*
 * Plain carrier of sequence, round, two translation keys and one argument, unchecked.
 */
package net.dornerex.veiled.game.knowledge.presentation;

public record PublicDeclaration(
    long sequence,
    int round,
    String titleTranslationKey,
    String subtitleTranslationKey,
    String argument
) {}
