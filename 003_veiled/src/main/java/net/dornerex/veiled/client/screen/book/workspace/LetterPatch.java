/*
 * Top-left texel of one patch in the letter spritesheet.
 */
package net.dornerex.veiled.client.screen.book.workspace;

public record LetterPatch(int u, int v) {
}
