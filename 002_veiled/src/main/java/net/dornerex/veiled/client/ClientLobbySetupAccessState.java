/*
 * Client flag telling whether lobby setup may be opened. It starts false and clear resets it to
 * false.
 */
package net.dornerex.veiled.client;

public final class ClientLobbySetupAccessState {
    private static boolean allowed;

    private ClientLobbySetupAccessState() {
    }

    public static boolean canOpen() {
        return allowed;
    }

    public static void update(boolean value) {
        allowed = value;
    }

    public static void clear() {
        allowed = false;
    }
}
