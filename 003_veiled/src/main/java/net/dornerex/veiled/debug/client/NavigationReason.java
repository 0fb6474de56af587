/*
 * Constants accepted, by exact name, as the navigation_reason context value.
 */
package net.dornerex.veiled.debug.client;

public enum NavigationReason {
    USER_OPEN, USER_BACK, SERVER_SURFACE, CAPABILITY_CHANGED, HOST_START_COMPLETED,
    SHORTCUT, SVC_RETURN, RECONCILE, DISCONNECT
}
