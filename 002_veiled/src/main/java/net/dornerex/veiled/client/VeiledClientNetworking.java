/*
 * Wires each server-to-client payload type into the client-side state holders and screens. Each
 * receiver hands its work to the client thread via execute. There it updates a state holder first
 * and then, depending on the value that holder returns and which screen is open, opens a new
 * screen, refreshes or closes the current one, or does nothing. Match, setup, settings and roster
 * views compare the payload with the stored view after updating, so a payload the holder did not
 * adopt changes no screen. Session-end and failed-action payloads fan out to several holders: a
 * failure becomes translated error text shown through ClientUiState.
 */
package net.dornerex.veiled.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.discord.VeiledDiscordPresence;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.locator.ClientLocatorBarState;
import net.dornerex.veiled.client.navigation.NavigationGraphReceiver;
import net.dornerex.veiled.client.screen.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.GameSettingsViewConsumer;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.MatchSetupOwnedScreen;
import net.dornerex.veiled.client.screen.MatchSetupScreen;
import net.dornerex.veiled.client.screen.MatchSetupViewConsumer;
import net.dornerex.veiled.client.screen.RoleInfoScreen;
import net.dornerex.veiled.client.screen.RosterSetupScreen;
import net.dornerex.veiled.client.screen.SetupGameSettingsScreen;
import net.dornerex.veiled.client.screen.VeiledErrorScreen;
import net.dornerex.veiled.client.screen.VeiledScreen;
import net.dornerex.veiled.network.payload.ActionResultPayload;
import net.dornerex.veiled.network.payload.BookReferencePayload;
import net.dornerex.veiled.network.payload.DiagnosticIssuePayload;
import net.dornerex.veiled.network.payload.GameSettingsPayload;
import net.dornerex.veiled.network.payload.HandStatePayload;
import net.dornerex.veiled.network.payload.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.LobbyPresencePayload;
import net.dornerex.veiled.network.payload.LobbySetupAccessPayload;
import net.dornerex.veiled.network.payload.LocatorPresentationPayload;
import net.dornerex.veiled.network.payload.MapEditorClosedPayload;
import net.dornerex.veiled.network.payload.MapEditorViewPayload;
import net.dornerex.veiled.network.payload.MatchClockPayload;
import net.dornerex.veiled.network.payload.MatchSetupPayload;
import net.dornerex.veiled.network.payload.NavigationRoutePayload;
import net.dornerex.veiled.network.payload.ObserverMatchViewPayload;
import net.dornerex.veiled.network.payload.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.payload.PrivatePlayerViewPayload;
import net.dornerex.veiled.network.payload.PublicMatchViewPayload;
import net.dornerex.veiled.network.payload.RosterSetupPayload;
import net.dornerex.veiled.network.payload.SessionEndedPayload;
import net.dornerex.veiled.network.payload.SplashPayload;
import net.dornerex.veiled.network.payload.VoiceGainSnapshotPayload;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.voice.ClientVoiceGainState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VeiledClientNetworking {
    private VeiledClientNetworking() {}

    public static void register() {
        // Handlers run inside context.client().execute because payloads arrive off the main
        // thread. State and screens are only touched on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(LocatorPresentationPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientLocatorBarState.receive(payload))
        );
        // The clock view goes to the audience state unconditionally. An open live screen is
        // refreshed only when ClientGameState.receive reports that it took the view.
        ClientPlayNetworking.registerGlobalReceiver(MatchClockPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    ClientAudienceState.receive(payload.view());
                    if (ClientGameState.receive(payload.view())) {
                        Screen screen = context.client().gui.screen();
                        if (screen instanceof LiveVeiledScreen liveScreen) liveScreen.refreshFromView();
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(LobbyPresencePayload.TYPE, (payload, context) ->
                context.client().execute(() -> VeiledDiscordPresence.onLobbyCount(payload.waitingPlayers()))
        );
        ClientPlayNetworking.registerGlobalReceiver(PlayerPresenceSnapshotPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientAudienceState.receive(payload))
        );
        ClientPlayNetworking.registerGlobalReceiver(ObserverMatchViewPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientAudienceState.receive(payload.view()))
        );
        ClientPlayNetworking.registerGlobalReceiver(InteractionFeedbackPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientUiState.receiveInteractionFeedback(payload))
        );
        ClientDoorKnocking.register();
        // A public view is mirrored to Discord presence and the live screen only when the game
        // state accepted it. The presence is given ClientGameState.view(), the stored view, rather
        // than the payload.
        ClientPlayNetworking.registerGlobalReceiver(PublicMatchViewPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    if (ClientGameState.receive(payload.view())) {
                        VeiledDiscordPresence.onGameView(ClientGameState.view());
                        Screen screen = context.client().gui.screen();
                        if (screen instanceof LiveVeiledScreen liveScreen) liveScreen.refreshFromView();
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(PrivatePlayerViewPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // The private view is passed with the local player's UUID from
                    // context.player(). Otherwise it follows the same accept-then-refresh path as
                    // the public view.
                    if (ClientGameState.receive(payload.view(), context.player().getUUID())) {
                        VeiledDiscordPresence.onGameView(ClientGameState.view());
                        Screen screen = context.client().gui.screen();
                        if (screen instanceof LiveVeiledScreen liveScreen) liveScreen.refreshFromView();
                    }
                })
        );
        // Both flags are stored before any screen is closed. Lifting the inventory restriction
        // closes any VeiledScreen, and losing setup access closes any MatchSetupOwnedScreen. The
        // second check reads the screen again, so it sees null if the first already closed it.
        ClientPlayNetworking.registerGlobalReceiver(LobbySetupAccessPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    ClientLobbySetupAccessState.update(payload.allowed());
                    ClientInventoryPolicyState.update(payload.inventoryRestricted());
                    if (!payload.inventoryRestricted() && context.client().gui.screen() instanceof VeiledScreen) {
                        context.client().gui.setScreen(null);
                    }
                    if (!payload.allowed() && context.client().gui.screen() instanceof MatchSetupOwnedScreen) {
                        context.client().gui.setScreen(null);
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(MatchSetupPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // The returned flag says whether the stored setup view changed. The equality
                    // check that follows stops here when the holder did not end up holding this
                    // payload's view, so even an open request is then dropped.
                    boolean changed = ClientMatchSetupState.update(payload.view());
                    if (!payload.view().equals(ClientMatchSetupState.view())) return;
                    // A setup with no selected map clears the cached game settings before any
                    // screen is touched.
                    if (payload.view().selectedMapId() == null) ClientGameSettingsState.clear();
                    Screen current = context.client().gui.screen();
                    // An open request always builds a fresh MatchSetupScreen, replacing whatever
                    // is shown. Without it, an open setup screen gets every snapshot together with
                    // the changed flag, while other setup consumers refresh only on a change.
                    if (payload.open()) {
                        context.client().gui.setScreen(new MatchSetupScreen());
                    } else if (current instanceof MatchSetupScreen screen) {
                        screen.snapshotReceived(changed);
                    } else if (changed && current instanceof MatchSetupViewConsumer consumer) {
                        consumer.refreshFromMatchSetup();
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(VoiceGainSnapshotPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientVoiceGainState.replace(payload.gains()))
        );
        ClientPlayNetworking.registerGlobalReceiver(BookReferencePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Victory opening is tried on every book payload, before the changed check, so
                    // it can happen even when the book view is unchanged. Only the refresh of an
                    // open BookAndLetterScreen depends on a change.
                    boolean changed = ClientBookReferenceState.update(payload.view());
                    ClientVictoryOpening.tryOpen(context.client());
                    if (!changed) return;
                    Screen current = context.client().gui.screen();
                    if (current instanceof BookAndLetterScreen screen) screen.refreshFromView();
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(MapEditorViewPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientMapEditorState.update(payload.view()))
        );
        ClientPlayNetworking.registerGlobalReceiver(MapEditorClosedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientMapEditorState.close(payload.sessionId()))
        );
        ClientPlayNetworking.registerGlobalReceiver(GameSettingsPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Uses the same adopt-then-compare rule as match setup. An open request shows
                    // a new SetupGameSettingsScreen built with a null argument, and other settings
                    // consumers refresh only on a change.
                    boolean changed = ClientGameSettingsState.update(payload.view());
                    if (!payload.view().equals(ClientGameSettingsState.view())) return;
                    Screen current = context.client().gui.screen();
                    if (payload.open()) {
                        context.client().gui.setScreen(new SetupGameSettingsScreen(null));
                    } else if (changed && current instanceof GameSettingsViewConsumer consumer) {
                        consumer.refreshFromGameSettings();
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(RosterSetupPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // The first matching branch wins. Without an open request, an unchanged roster
                    // refreshes nothing, and a change refreshes only the roster, role-info or
                    // match-setup screen that is showing.
                    boolean changed = ClientRosterSetupState.update(payload.view());
                    if (!payload.view().equals(ClientRosterSetupState.view())) return;
                    Screen current = context.client().gui.screen();
                    if (payload.open()) {
                        context.client().gui.setScreen(new RosterSetupScreen());
                    } else if (changed && current instanceof RosterSetupScreen screen) {
                        screen.refresh();
                    } else if (changed && current instanceof RoleInfoScreen screen) {
                        screen.refreshFromView();
                    } else if (changed && current instanceof MatchSetupScreen screen) {
                        screen.refreshFromMatchSetup();
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(HandStatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientHandState.set(payload.playerId(), payload.state()))
        );
        ClientPlayNetworking.registerGlobalReceiver(NavigationRoutePayload.TYPE, (payload, context) ->
                context.client().execute(() -> NavigationPathRenderer.update(payload))
        );
        // These holders are told of the end of this match id whatever game view is held. Clearing
        // the live session, Discord presence and the victory request happen only when the stored
        // game view belongs to the ended match, so the end of another match leaves the current
        // view in place.
        ClientPlayNetworking.registerGlobalReceiver(SessionEndedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    ClientUiState.matchEnded(payload.matchId(), context.client());
                    ClientAudienceState.ended(payload.matchId());
                    ClientLocatorBarState.ended(payload.matchId());
                    ClientMatchLoading.clear(payload.matchId());
                    NavigationGraphReceiver.ended(payload.matchId());
                    if (ClientGameState.view() != null && ClientGameState.view().matchId().equals(payload.matchId())) {
                        ClientGameState.clearLiveSession();
                        VeiledDiscordPresence.onSessionEnded(payload.matchId());
                        ClientVictoryOpening.request(payload.matchId(), context.client());
                    }
                })
        );
        // A successful start_match closes any setup-owned screen, since the match is now starting.
        // Other successful actions change no screen.
        ClientPlayNetworking.registerGlobalReceiver(ActionResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    if (payload.success() && payload.action().equals("start_match")
                            && context.client().gui.screen() instanceof MatchSetupOwnedScreen) {
                        context.client().gui.setScreen(null);
                    }
                    if (!payload.success()) {
                        // A rejected start is reported to an open MatchSetupScreen before the
                        // error is shown.
                        if (payload.action().equals("start_match")) {
                            Screen current = context.client().gui.screen();
                            if (current instanceof MatchSetupScreen setupScreen) setupScreen.startRejected();
                        }
                        // Each issue adds a translated message, then its path if not blank, then a
                        // location line with x, y and z if present. For example, one issue with
                        // both a path and a location gives three detail lines.
                        List<Component> details = new ArrayList<>();
                        for (DiagnosticIssuePayload issue : payload.details()) {
                            details.add(diagnosticText(issue.translationKey(), issue.arguments()));
                            if (!issue.path().isBlank()) details.add(Component.literal(issue.path()));
                            if (issue.location() != null) details.add(Component.translatable(
                                    "hud.veiled.notification.location",
                                    issue.location().x(),
                                    issue.location().y(),
                                    issue.location().z()
                            ));
                        }
                        ClientUiState.showError(
                                payload.action(),
                                diagnosticText(payload.operationKey(), payload.operationArguments()),
                                diagnosticText(payload.messageKey(), payload.arguments()),
                                details
                        );
                        // The live screen is told which action was rejected, and may react to it.
                        Screen current = context.client().gui.screen();
                        if (current instanceof LiveVeiledScreen liveScreen) {
                            liveScreen.actionRejected(payload.action());
                        }
                        PlayerGameView view = ClientGameState.view();
                        // The standalone error screen opens only when nothing else is on screen,
                        // no vote is shown in the view and no night input is pending. This keeps
                        // it from covering a vote or pending night input.
                        if (context.client().gui.screen() == null && (view == null || view.vote() == null) && !ClientNightInput.from(view).pending()) {
                            context.client().gui.setScreen(new VeiledErrorScreen(null));
                        }
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(SplashPayload.TYPE, (payload, context) ->
                context.client().execute(() -> ClientUiState.receiveSplash(payload))
        );
    }

    /**
     * Translates the key with its arguments. When the key has no translation, the text falls back
     * to the string of error.veiled.operation_failed, resolved at the time of this call.
     */
    private static Component diagnosticText(String key, List<String> arguments) {
        return Component.translatableWithFallback(
                key,
                Component.translatable("error.veiled.operation_failed").getString(),
                arguments.toArray()
        );
    }
}
