/*
 * A single flag written by update and reset to false, meaning unrestricted, by clear on
 * disconnect.
 */
package net.dornerex.veiled.client.session;

/// Whether the local session restricts ordinary item access.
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
