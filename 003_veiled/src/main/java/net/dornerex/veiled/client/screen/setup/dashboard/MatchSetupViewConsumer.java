package net.dornerex.veiled.client.screen.setup.dashboard;

/// A setup page that can refresh from the match setup view.
public interface MatchSetupViewConsumer {
    /// Refreshes the page from the current match setup view.
    void refreshFromMatchSetup();
}
