/*
 * Client flag telling whether the inventory is restricted. It starts and resets to unrestricted.
 */
package net.dornerex.veiled.client;

public final class ClientInventoryPolicyState {
    private static boolean restricted;

    private ClientInventoryPolicyState() {
    }

    public static boolean restricted() {
        return restricted;
    }

    public static void update(boolean value) {
        restricted = value;
    }

    public static void clear() {
        restricted = false;
    }
}
