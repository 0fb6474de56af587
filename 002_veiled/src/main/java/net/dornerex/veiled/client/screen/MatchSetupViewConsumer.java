package net.dornerex.veiled.client.screen;

/**
 * Rebuilds its contents from the current match setup state.
 */
public interface MatchSetupViewConsumer {
	/**
	 * Implementations rebuild their whole contents from the latest state rather than patching
	 * them.
	 */
	void refreshFromMatchSetup();
}
