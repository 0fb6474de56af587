/*
 * Holds the one locator presentation the client last received as static state. receive replaces it
 * and clear drops it. ended drops it only when the ended match id matches the stored one.
 */
package net.dornerex.veiled.client.locator;

import java.util.UUID;

import net.dornerex.veiled.network.payload.LocatorPresentationPayload;

/** Renderer-local locator presentation; missing state draws no marker. */
public final class ClientLocatorBarState {
    private static LocatorPresentationPayload presentation;
    private ClientLocatorBarState() {}
    public static LocatorPresentationPayload presentation() { return presentation; }
    public static void receive(LocatorPresentationPayload value) { presentation = value; }
    public static void ended(UUID matchId) { if (presentation != null && presentation.matchId().equals(matchId)) clear(); }
    public static void clear() { presentation = null; }
}
