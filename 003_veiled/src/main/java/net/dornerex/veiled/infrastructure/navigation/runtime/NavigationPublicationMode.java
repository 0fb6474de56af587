/*
 * Lists the required, optional and disabled publication modes.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

public enum NavigationPublicationMode {
  REQUIRED,
  OPTIONAL,
  DISABLED
}
