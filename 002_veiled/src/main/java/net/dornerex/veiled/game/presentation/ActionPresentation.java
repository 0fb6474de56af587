/*
 * Pairs a presentation id with a public sentence key; the one-argument form leaves the key empty.
 */
package net.dornerex.veiled.game.presentation;

public record ActionPresentation(String id, String publicSentenceKey) {
    public ActionPresentation(String id) { this(id, ""); }
}
