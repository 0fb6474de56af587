/*
 * A presentation id with a public sentence key; the one-argument form uses an empty key.
 */
package net.dornerex.veiled.game.knowledge.presentation;

public record ActionPresentation(String id, String publicSentenceKey) {
    public ActionPresentation(String id) {
        this(id, "");
    }
}
