/*
 * Pairs a public match view with the observer mode it is shown under.
 */
package net.dornerex.veiled.client.session;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

public record ClientObserverView(PublicMatchView match, ObserverMode mode) {}
