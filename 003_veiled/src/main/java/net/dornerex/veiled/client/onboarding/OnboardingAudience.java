/*
 * Holds onboarding state for two audience cases. The first is the observer identity: session,
 * match, connection and mode, plus ended and portal flags. The second is the recap screen most
 * recently exposed, with its scope, store entry and tick. currentObserver checks the stored
 * identity against live audience and session state, and requires that no screen is open and the
 * match is not at GAME_END. currentRecap checks that the recap screen is still shown, was exposed
 * recently and still owns the same connection and store entry. exposeRecap captures that state and
 * clearObserver resets it.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.UUID;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.recap.MatchRecapScreen;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class OnboardingAudience {
    UUID observerSession;
    UUID observerMatch;
    ClientRoomSession.Token observerConnection;
    ObserverMode observerMode;
    boolean observerEnded;
    boolean observerPortalEncountered;

    Screen recapScreen;
    OnboardingScope.Recap recapScope;
    ClientMatchRecapStore.Entry recapEntry;
    long recapExposureTick;

    OnboardingScope.Observer observerScope() {
        // Null unless session, match and mode are all set. The connection is not checked here and
        // may be null inside the scope.
        return observerSession == null || observerMatch == null || observerMode == null ? null :
                new OnboardingScope.Observer(observerConnection, observerSession,
                        observerMatch, observerMode);
    }

    boolean currentObserver(Minecraft client) {
        ClientObserverView view = ClientAudienceState.view();
        // The observerScope check comes first, so the equals calls below never run on a null
        // session or match. Requiring no open screen limits this to plain HUD play.
        return observerScope() != null && !observerEnded
                && view != null && observerSession.equals(ClientAudienceState.observerSessionId())
                && observerMatch.equals(ClientAudienceState.matchId())
                && observerMode == ClientAudienceState.mode()
                && ClientRoomSession.token().equals(observerConnection)
                && ClientAudienceState.isLocalOrdinaryObserver()
                && ClientAudienceState.inObservedMatch() && client.gui.screen() == null
                && view.match().phase() != MatchPhase.GAME_END;
    }

    boolean currentRecap(Minecraft client, long tick) {
        // The exposure must be at most two ticks old, and the store entry is compared by identity,
        // so a replaced entry fails even if its contents are the same.
        return recapScope != null && recapScreen == client.gui.screen()
                && tick - recapExposureTick <= 2 && recapScreen instanceof MatchRecapScreen recap
                && recap.ownsConnection()
                && ClientRoomSession.token().equals(recapScope.connection())
                && ClientMatchRecapStore.get(recapScope.key()) == recapEntry;
    }

    void exposeRecap(Screen screen, long tick) {
        // Only a recap screen that owns its connection and has a loaded recap is captured;
        // otherwise the previous recap state is kept.
        if (!(screen instanceof MatchRecapScreen recap) || !recap.ownsConnection()) return;
        var entry = ClientMatchRecapStore.get(recap.key());
        if (entry == null || entry.recap == null) return;
        recapScreen = screen;
        // The connection token is captured at exposure time, and currentRecap later compares it
        // with the live token.
        recapScope = new OnboardingScope.Recap(ClientRoomSession.token(), recap.key(),
                recap.connectionGeneration());
        recapEntry = entry;
        recapExposureTick = tick;
    }

    void clearObserver() {
        // Clears only the observer fields; the recap state is left untouched.
        observerSession = null;
        observerMatch = null;
        observerConnection = null;
        observerMode = null;
        observerEnded = false;
        observerPortalEncountered = false;
    }
}
