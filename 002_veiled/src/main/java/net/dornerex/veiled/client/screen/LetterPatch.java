/*
 * An immutable pair of ints naming one patch; LetterPatches defines the fixed values.
 */
package net.dornerex.veiled.client.screen;

record LetterPatch(int u, int v) {
}
