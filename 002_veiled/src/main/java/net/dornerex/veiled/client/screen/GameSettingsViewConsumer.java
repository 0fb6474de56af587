package net.dornerex.veiled.client.screen;

/// Screens implement this to refresh when the shared game settings change.
public interface GameSettingsViewConsumer {
	/**
	 * Called after the shared settings view changes. Implementers reconcile pending edits, then
	 * rebuild.
	 */
	void refreshFromGameSettings();
}
