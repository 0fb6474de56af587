/*
 * Callback for refreshing a view from game settings.
 */
package net.dornerex.veiled.client.screen.setup.settings;

public interface GameSettingsViewConsumer {
  void refreshFromGameSettings();
}
