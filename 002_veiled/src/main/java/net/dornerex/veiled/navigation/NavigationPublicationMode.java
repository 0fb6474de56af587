/*
 * Three publication modes: required, optional and disabled.
 */
package net.dornerex.veiled.navigation;

public enum NavigationPublicationMode {
    REQUIRED,
    OPTIONAL,
    DISABLED
}
