/*
 * Holds a single flag saying whether the server lets this client open lobby setup; update sets it
 * and clear resets it to false.
 */
package net.dornerex.veiled.client.setup;

/**
 * Whether the server currently allows opening lobby setup.
 */
public final class ClientLobbySetupAccessState {

    private static boolean allowed;

    private ClientLobbySetupAccessState() {}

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
