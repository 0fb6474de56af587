/*
 * Pairs a public match view with the observer mode it is shown in.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.network.view.PublicMatchView;
import net.dornerex.veiled.server.audience.ObserverMode;

public record ClientObserverView(PublicMatchView match, ObserverMode mode) {
}
