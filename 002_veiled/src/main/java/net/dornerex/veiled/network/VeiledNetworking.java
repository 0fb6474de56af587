/*
 * Registers the mod's play-phase payload types with Fabric in both directions and installs a
 * server-side receiver for each client-to-server payload. Every receiver looks up the shared
 * GameManager through ServerRuntime.get(server) and turns the packet into one manager call. Setup
 * and map-editor receivers first require VeiledPermissions.canAdminister, while gameplay receivers
 * trust the sender's UUID and rely on the manager's own rules. Any RuntimeException ends in
 * sendFailure, which sends the client an ActionResultPayload with success false. Gameplay
 * receivers then call resynchronize so the client's view matches server state again.
 * registerPayloadTypes must run before registerServerReceivers, because Fabric needs a payload
 * type registered before a receiver or send can use it.
 */
package net.dornerex.veiled.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.ActionResultPayload;
import net.dornerex.veiled.network.payload.AnswerPromptPayload;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.ApplyRosterPresetPayload;
import net.dornerex.veiled.network.payload.BookReferencePayload;
import net.dornerex.veiled.network.payload.CallEarlyEndPayload;
import net.dornerex.veiled.network.payload.ClearAbilityDecisionPayload;
import net.dornerex.veiled.network.payload.ClearAllGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.ClearGameSettingOverridePayload;
import net.dornerex.veiled.network.payload.DiagnosticIssuePayload;
import net.dornerex.veiled.network.payload.GameSettingsPayload;
import net.dornerex.veiled.network.payload.HandStatePayload;
import net.dornerex.veiled.network.payload.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.KnockAvailabilityPayload;
import net.dornerex.veiled.network.payload.KnockDoorPayload;
import net.dornerex.veiled.network.payload.LobbyPresencePayload;
import net.dornerex.veiled.network.payload.LobbySetupAccessPayload;
import net.dornerex.veiled.network.payload.LocatorPresentationPayload;
import net.dornerex.veiled.network.payload.MapEditorActionPayload;
import net.dornerex.veiled.network.payload.MapEditorClosedPayload;
import net.dornerex.veiled.network.payload.MapEditorViewPayload;
import net.dornerex.veiled.network.payload.MatchClientLoadingPayload;
import net.dornerex.veiled.network.payload.MatchClientReadyPayload;
import net.dornerex.veiled.network.payload.MatchClockPayload;
import net.dornerex.veiled.network.payload.MatchSetupPayload;
import net.dornerex.veiled.network.payload.NavigationAccessPayload;
import net.dornerex.veiled.network.payload.NavigationGraphFragmentPayload;
import net.dornerex.veiled.network.payload.NavigationGraphRequestPayload;
import net.dornerex.veiled.network.payload.NavigationManifestPayload;
import net.dornerex.veiled.network.payload.NavigationRoutePayload;
import net.dornerex.veiled.network.payload.NominatePayload;
import net.dornerex.veiled.network.payload.ObserverMatchViewPayload;
import net.dornerex.veiled.network.payload.PassAbilityPayload;
import net.dornerex.veiled.network.payload.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.payload.PrivatePlayerViewPayload;
import net.dornerex.veiled.network.payload.PublicMatchViewPayload;
import net.dornerex.veiled.network.payload.RequestMatchSetupPayload;
import net.dornerex.veiled.network.payload.RolePoolOperationPayload;
import net.dornerex.veiled.network.payload.RosterSetupPayload;
import net.dornerex.veiled.network.payload.SelectAbilityPayload;
import net.dornerex.veiled.network.payload.SelectMatchMapPayload;
import net.dornerex.veiled.network.payload.SessionEndedPayload;
import net.dornerex.veiled.network.payload.SetGameSettingOverridePayload;
import net.dornerex.veiled.network.payload.SetLobbyParticipantStatePayload;
import net.dornerex.veiled.network.payload.SetRoleEnabledPayload;
import net.dornerex.veiled.network.payload.SetRosterCountsPayload;
import net.dornerex.veiled.network.payload.SplashPayload;
import net.dornerex.veiled.network.payload.StartMatchPayload;
import net.dornerex.veiled.network.payload.ToggleHandPayload;
import net.dornerex.veiled.network.payload.VoiceGainSnapshotPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.GameRuleException;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.VeiledPermissions;
import net.dornerex.veiled.server.diagnostic.FailureCauses;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for payload registration, receivers and the failure-reporting helpers they
 * share.
 */
public final class VeiledNetworking {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private VeiledNetworking() {
    }

    /**
     * Pairs each payload's TYPE id with its CODEC for one direction. clientboundPlay covers
     * packets the server sends and serverboundPlay covers packets clients send. A payload
     * registered only one way can travel only that way, so every type handled in
     * registerServerReceivers must appear here under serverboundPlay. The registrations are
     * grouped loosely rather than by direction, so check each line's registry call rather than its
     * position.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.clientboundPlay().register(LocatorPresentationPayload.TYPE, LocatorPresentationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LobbyPresencePayload.TYPE, LobbyPresencePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayerPresenceSnapshotPayload.TYPE, PlayerPresenceSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ObserverMatchViewPayload.TYPE, ObserverMatchViewPayload.CODEC);
        // The only client-to-server packet among the presence and locator types around it; its
        // receiver is the knock handler below.
        PayloadTypeRegistry.serverboundPlay().register(KnockDoorPayload.TYPE, KnockDoorPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(KnockAvailabilityPayload.TYPE, KnockAvailabilityPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationManifestPayload.TYPE, NavigationManifestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationGraphFragmentPayload.TYPE, NavigationGraphFragmentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationAccessPayload.TYPE, NavigationAccessPayload.CODEC);
        // The client's reply to the navigation manifest and graph fragments sent above; its
        // receiver passes the match id and a hash to the manager.
        PayloadTypeRegistry.serverboundPlay().register(NavigationGraphRequestPayload.TYPE, NavigationGraphRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchClientLoadingPayload.TYPE, MatchClientLoadingPayload.CODEC);
        // Sent back by the client after it receives MatchClientLoadingPayload; its receiver passes
        // along a match id and token.
        PayloadTypeRegistry.serverboundPlay().register(MatchClientReadyPayload.TYPE, MatchClientReadyPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchClockPayload.TYPE, MatchClockPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PublicMatchViewPayload.TYPE, PublicMatchViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrivatePlayerViewPayload.TYPE, PrivatePlayerViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationRoutePayload.TYPE, NavigationRoutePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LobbySetupAccessPayload.TYPE, LobbySetupAccessPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetLobbyParticipantStatePayload.TYPE,
            SetLobbyParticipantStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchSetupPayload.TYPE, MatchSetupPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestMatchSetupPayload.TYPE, RequestMatchSetupPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectMatchMapPayload.TYPE, SelectMatchMapPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartMatchPayload.TYPE, StartMatchPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VoiceGainSnapshotPayload.TYPE, VoiceGainSnapshotPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MapEditorActionPayload.TYPE, MapEditorActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BookReferencePayload.TYPE, BookReferencePayload.CODEC);

        // Gameplay decisions and lobby-setup edits sent by clients; each one has a matching
        // receiver in registerServerReceivers.
        PayloadTypeRegistry.serverboundPlay().register(ToggleHandPayload.TYPE, ToggleHandPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectAbilityPayload.TYPE, SelectAbilityPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClearAbilityDecisionPayload.TYPE, ClearAbilityDecisionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PassAbilityPayload.TYPE, PassAbilityPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CallEarlyEndPayload.TYPE, CallEarlyEndPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetRoleEnabledPayload.TYPE, SetRoleEnabledPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RolePoolOperationPayload.TYPE, RolePoolOperationPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetRosterCountsPayload.TYPE, SetRosterCountsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ApplyRosterPresetPayload.TYPE, ApplyRosterPresetPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetGameSettingOverridePayload.TYPE, SetGameSettingOverridePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClearGameSettingOverridePayload.TYPE,
            ClearGameSettingOverridePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay()
            .register(ClearAllGameSettingOverridesPayload.TYPE, ClearAllGameSettingOverridesPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ApplyGameSettingOverridesPayload.TYPE,
            ApplyGameSettingOverridesPayload.CODEC);

        // Nomination and prompt answers are gameplay actions, so their receivers skip the admin
        // check.
        PayloadTypeRegistry.serverboundPlay().register(NominatePayload.TYPE, NominatePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AnswerPromptPayload.TYPE, AnswerPromptPayload.CODEC);

        // Server-to-client state and results; ActionResultPayload is the type every sendFailure
        // path sends, and start_match also sends it on success.
        PayloadTypeRegistry.clientboundPlay().register(SessionEndedPayload.TYPE, SessionEndedPayload.CODEC);
        // Carries both success and failure results, told apart by its boolean field.
        PayloadTypeRegistry.clientboundPlay().register(ActionResultPayload.TYPE, ActionResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HandStatePayload.TYPE, HandStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SplashPayload.TYPE, SplashPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(InteractionFeedbackPayload.TYPE, InteractionFeedbackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RosterSetupPayload.TYPE, RosterSetupPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GameSettingsPayload.TYPE, GameSettingsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapEditorViewPayload.TYPE, MapEditorViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapEditorClosedPayload.TYPE, MapEditorClosedPayload.CODEC);
    }

    /**
     * Binds one handler per serverbound payload. Handlers fall into three patterns: plain
     * forwarding with no try/catch (knock, navigation graph request, client ready); admin-gated
     * setup handlers that report failures; and gameplay handlers that report a failure and then
     * call resynchronize for the sender. Futures returned by the manager are completed on the
     * server executor so that player messaging stays on the server thread.
     */
    public static void registerServerReceivers() {
        // Forwards the player object and the clicked position with no permission check and no
        // failure report.
        ServerPlayNetworking.registerGlobalReceiver(KnockDoorPayload.TYPE, (payload, context) ->
            ServerRuntime.get(context.server()).knockOnMatchDoor(context.player(), payload.position()));
        // Forwards the sender's UUID with the match id and hash from the packet.
        ServerPlayNetworking.registerGlobalReceiver(NavigationGraphRequestPayload.TYPE, (payload, context) ->
            ServerRuntime.get(context.server()).requestNavigationGraph(
                context.player().getUUID(),
                payload.matchId(),
                payload.hash()));
        // The token from the payload is passed unchanged, so the manager compares it with the one
        // it issued for this match.
        ServerPlayNetworking.registerGlobalReceiver(MatchClientReadyPayload.TYPE, (payload, context) ->
            ServerRuntime.get(context.server()).matchClientReady(
                context.player().getUUID(),
                payload.matchId(),
                payload.token()));
        // Changes a waiting player's join state. The target id must belong to one of
        // manager.waitingPlayerStatuses(); any other id becomes UNKNOWN_PLAYER before the manager
        // is touched.
        ServerPlayNetworking.registerGlobalReceiver(SetLobbyParticipantStatePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The permission check runs outside the try, so a denial is reported with the fixed
            // PERMISSION_DENIED reason.
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                sendFailure(player, "set_lobby_participant", "PERMISSION_DENIED");
                return;
            }
            try {
                GameManager manager = ServerRuntime.get(context.server());
                // A linear scan of the current waiting list; an empty list rejects every id.
                if (manager.waitingPlayerStatuses().stream()
                    .noneMatch(status -> status.playerId().equals(payload.playerId()))) {
                    throw new GameRuleException("UNKNOWN_PLAYER");
                }
                // The display name comes from the manager's record for that id, not from the
                // packet.
                manager.setWaitingJoinState(
                    payload.playerId(),
                    manager.knownPlayerName(payload.playerId()),
                    payload.state());
            } catch (RuntimeException exception) {
                sendFailure(player, "set_lobby_participant", exception);
            }
        });
        // Sends the setup snapshot only when two checks pass. The sender needs the global admin
        // permission and must also pass manager.canOpenLobbySetup, and both failures report the
        // same PERMISSION_DENIED reason.
        ServerPlayNetworking.registerGlobalReceiver(RequestMatchSetupPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                sendFailure(player, "request_match_setup", "PERMISSION_DENIED");
                return;
            }
            try {
                GameManager manager = ServerRuntime.get(context.server());
                if (!manager.canOpenLobbySetup(player)) {
                    sendFailure(player, "request_match_setup", "PERMISSION_DENIED");
                    return;
                }
                // Sends the setup snapshot to the requesting player only.
                manager.sendSetupSnapshot(player);
            } catch (RuntimeException exception) {
                sendFailure(player, "request_match_setup", exception);
            }
        });

        // Passes the chosen map id and the clearOverrides flag from the packet; no acknowledgement
        // is sent on success.
        ServerPlayNetworking.registerGlobalReceiver(SelectMatchMapPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                sendFailure(player, "select_match_map", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).selectMap(payload.mapId(), payload.clearOverrides());
            } catch (RuntimeException exception) {
                sendFailure(player, "select_match_map", exception);
            }
        });

        // Starts the match under the sender's UUID. This is the only setup handler that sends an
        // explicit success result. On failure it sends the error and may also re-send the setup
        // view.
        ServerPlayNetworking.registerGlobalReceiver(StartMatchPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                sendFailure(player, "start_match", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).startGame(player.getUUID());
                // Success result: action name, true, then empty strings and lists for the
                // operation key, message key and their arguments, and an empty details list.
                ServerPlayNetworking.send(player, new ActionResultPayload(
                    "start_match", true, "", java.util.List.of(), "",
                    java.util.List.of(), java.util.List.of()));
            } catch (RuntimeException exception) {
                sendFailure(player, "start_match", exception);
                // The manager is fetched again because the one used in the try is not in scope
                // here.
                GameManager manager = ServerRuntime.get(context.server());
                // A null session means no match began. The current matchSetupView is sent again
                // with false so the client's setup screen shows the state that startGame left.
                if (manager.session() == null) {
                    ServerPlayNetworking.send(player, new MatchSetupPayload(manager.matchSetupView(), false));
                }
            }
        });
        // Handles every map-editor action for the sender's editor session. The order matters:
        // admin check, session lookup, choosing an operation context for error messages, revision
        // check, and finally dispatch. Save-style actions report their result later through
        // reportMapSave, and the remaining actions either call the manager directly or go to
        // mapAdmin().applyAction.
        ServerPlayNetworking.registerGlobalReceiver(MapEditorActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // A generic context set before anything can fail, so the catch block always has one
            // even if the session lookup throws.
            OperationContext operation = new OperationContext(
                "error.veiled.operation.action", java.util.List.of("map_editor_action"));
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                sendFailure(player, "map_editor_action", "PERMISSION_DENIED");
                return;
            }

            try {
                GameManager manager = ServerRuntime.get(context.server());
                // Status is looked up per player; null means the player has no open editor.
                var status = manager.mapAdmin().status(player.getUUID());
                // A packet from an old session id is rejected even when the player has a newer
                // session open.
                if (status == null || !status.sessionId().equals(payload.sessionId())) {
                    throw new GameRuleException("MAP_EDITOR_SESSION_INACTIVE");
                }
                // Picks the context for error messages. Save and SaveAndExit map to publish_map
                // with the map id, SetGameDefault maps to set_setting with the setting name, and
                // every other action, SaveDraft included, maps to edit_map with the map id.
                operation = switch (payload.action()) {
                    case net.dornerex.veiled.map.MapEditorAction.Save ignored ->
                        new OperationContext(
                            "error.veiled.operation.publish_map",
                            java.util.List.of(status.definition().id()));
                    case net.dornerex.veiled.map.MapEditorAction.SaveAndExit ignored ->
                        new OperationContext(
                            "error.veiled.operation.publish_map",
                            java.util.List.of(status.definition().id()));
                    case net.dornerex.veiled.map.MapEditorAction.SetGameDefault setting ->
                        new OperationContext(
                            "error.veiled.operation.set_setting",
                            java.util.List.of(setting.setting()));
                    default -> new OperationContext(
                        "error.veiled.operation.edit_map",
                        java.util.List.of(status.definition().id()));
                };
                // Every action except Goto must target the current draft revision.
                if (!(payload.action() instanceof net.dornerex.veiled.map.MapEditorAction.Goto)
                    && status.draftRevision() != payload.revision()) {
                    // Before rejecting, the current workspace is published back so the client can
                    // pick up the newer draft. For example, a client acting on revision 4 while
                    // the draft is at 5 gets the workspace and then MAP_EDITOR_STALE_ACTION.
                    manager.mapAdmin().publishWorkspaceChanged(manager.mapAdmin().workspaceFor(player.getUUID()));
                    throw new GameRuleException("MAP_EDITOR_STALE_ACTION");
                }
                // Save variants return futures handed to reportMapSave, which reports the result
                // later. Exceptions thrown before a future is returned still reach the catch below
                // with the context chosen above.
                switch (payload.action()) {
                    case net.dornerex.veiled.map.MapEditorAction.Save ignored ->
                        reportMapSave(player, status.definition().id(), manager.saveMapEditor(player),
                            "command.veiled.maps.saved");
                    case net.dornerex.veiled.map.MapEditorAction.SaveDraft ignored ->
                        reportMapSave(player, status.definition().id(), manager.saveMapDraft(player),
                            "command.veiled.maps.draft_saved");
                    case net.dornerex.veiled.map.MapEditorAction.SaveDraftAndExit ignored ->
                        reportMapSave(player, status.definition().id(),
                            manager.saveDraftAndExitMapEditor(player),
                            "command.veiled.maps.draft_saved_closed");
                    case net.dornerex.veiled.map.MapEditorAction.Exit ignored ->
                        manager.exitMapEditor(player);
                    case net.dornerex.veiled.map.MapEditorAction.SaveAndExit ignored ->
                        reportMapSave(player, status.definition().id(),
                            manager.saveAndExitMapEditor(player), "command.veiled.maps.saved_closed");
                    case net.dornerex.veiled.map.MapEditorAction.Cancel ignored ->
                        manager.cancelMapEditor(player);
                    case net.dornerex.veiled.map.MapEditorAction.InspectAcoustic ignored ->
                        manager.inspectEditorAcoustics(player).whenCompleteAsync((lines,
                                                                                  failure) -> {
                            if (failure != null) {
                                sendFailure(player, "inspect_acoustic", failure);
                            } else {
                                lines.forEach(line -> player.sendSystemMessage(
                                    net.minecraft.network.chat.Component.literal(line)));
                            }
                        }, context.server());
                    case net.dornerex.veiled.map.MapEditorAction.FitVerticalBounds ignored ->
                        manager.fitEditorVerticalBounds(player).whenCompleteAsync((bounds, failure) -> {
                            if (failure != null) {
                                sendFailure(player, "fit_vertical_bounds", failure);
                            } else {
                                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                                    "command.veiled.map.vertical_bounds.proposed",
                                    bounds.minY(),
                                    bounds.maxY()));
                            }
                        }, context.server());
                    // Every other action, including Goto, goes to mapAdmin with the session id and
                    // revision from the packet, so mapAdmin can check them again.
                    default -> manager.mapAdmin().applyAction(
                        player, payload.sessionId(), payload.revision(), payload.action());
                }
            } catch (RuntimeException exception) {
                // Uses the context chosen from the action type, or the generic one if the failure
                // came before that choice.
                sendFailure(player, "map_editor_action", operation, exception);
            }
        });

        // Builds RosterCounts from the four counts in the packet. Any RuntimeException from
        // building it or from setRosterCounts is reported to the sender.
        ServerPlayNetworking.registerGlobalReceiver(SetRosterCountsPayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "set_roster_counts", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).setRosterCounts(new net.dornerex.veiled.game.role.RosterCounts(
                    payload.villagers(), payload.burdeners(), payload.accomplices(), payload.instigators()));
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "set_roster_counts", exception);
            }
        });

        // Passes the preset id unchanged; an unknown id surfaces only as an exception from
        // applyPreset.
        ServerPlayNetworking.registerGlobalReceiver(ApplyRosterPresetPayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "apply_roster_preset", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).applyPreset(payload.presetId());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "apply_roster_preset", exception);
            }
        });

        // Applies the whole batch of setting changes in one manager call.
        ServerPlayNetworking.registerGlobalReceiver(ApplyGameSettingOverridesPayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "apply_game_settings", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).applyGameSettingChanges(payload.changes());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "apply_game_settings", exception);
            }
        });

        // The failure context names the setting, so the client message can say which setting
        // failed rather than only the action.
        ServerPlayNetworking.registerGlobalReceiver(SetGameSettingOverridePayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "set_game_setting", "PERMISSION_DENIED");
                return;
            }
            try {
                // Setting name and value go through as sent; parsing and validation happen in
                // setGameOverride.
                ServerRuntime.get(context.server()).setGameOverride(payload.setting(), payload.value());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "set_game_setting",
                    new OperationContext(
                        "error.veiled.operation.set_setting", java.util.List.of(payload.setting())),
                    exception);
            }
        });

        // Clears one setting override; errors use the generic action key with clear_game_setting
        // as its argument.
        ServerPlayNetworking.registerGlobalReceiver(ClearGameSettingOverridePayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "clear_game_setting", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).clearGameOverride(payload.setting());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "clear_game_setting", exception);
            }
        });

        // Clears every override in one call; the packet carries no fields the handler reads.
        ServerPlayNetworking.registerGlobalReceiver(ClearAllGameSettingOverridesPayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "clear_game_settings", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).clearGameOverrides();
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "clear_game_settings", exception);
            }
        });

        // Passes the role-pool operation object from the packet straight to the manager.
        ServerPlayNetworking.registerGlobalReceiver(RolePoolOperationPayload.TYPE, (payload, context) -> {
            if (!VeiledPermissions.canAdminister(context.player().createCommandSourceStack())) {
                sendFailure(context.player(), "role_pool_operation", "PERMISSION_DENIED");
                return;
            }
            try {
                ServerRuntime.get(context.server()).applyRolePoolOperation(payload.operation());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "role_pool_operation", exception);
            }
        });

        // Enables or disables one role by id once the admin check passes.
        ServerPlayNetworking.registerGlobalReceiver(SetRoleEnabledPayload.TYPE, (payload, context) -> {
            boolean permitted = VeiledPermissions.canAdminister(context.player().createCommandSourceStack());
            if (!permitted) {
                sendFailure(context.player(), "set_role_enabled", "PERMISSION_DENIED");
                return;
            }
            // The manager is fetched outside the try, so only the setRoleEnabled call is covered
            // by the failure report.
            GameManager manager = ServerRuntime.get(context.server());
            try {
                manager.setRoleEnabled(payload.roleId(), payload.enabled());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "set_role_enabled", exception);
            }
        });

        // Gameplay handler with no admin check. After a failure the sender is resynchronized so
        // the client drops any hand state it showed before the server confirmed it.
        ServerPlayNetworking.registerGlobalReceiver(ToggleHandPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            try {
                // The gesture from the packet is applied to the sender's own UUID; a client cannot
                // name another player here.
                manager.toggleHand(context.player().getUUID(), payload.gesture());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "toggle_hand", exception);
                manager.resynchronize(context.player().getUUID());
            }
        });

        // The match id comes from the packet and the caller is always the sender, so the manager
        // can reject calls for a match that is not current.
        ServerPlayNetworking.registerGlobalReceiver(CallEarlyEndPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            try {
                manager.callEarlyEnd(payload.matchId(), context.player().getUUID());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "call_early_end", exception);
                manager.resynchronize(context.player().getUUID());
            }
        });

        // The nominator is always the sender; only the nominee and match id come from the packet.
        ServerPlayNetworking.registerGlobalReceiver(NominatePayload.TYPE, (payload, context) -> {
            try {
                ServerRuntime.get(context.server()).nominate(
                    payload.matchId(),
                    context.player().getUUID(),
                    payload.nominee());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "nominate", exception);
                ServerRuntime.get(context.server()).resynchronize(context.player().getUUID());
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(SelectAbilityPayload.TYPE, (payload, context) -> {
            try {
                net.dornerex.veiled.game.ability.AbilityTarget target = payload.target().toDomain();
                ServerRuntime.get(context.server()).selectAbility(
                    payload.matchId(),
                    context.player().getUUID(),
                    payload.abilityInstance(),
                    target);
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "select_ability", exception);
                ServerRuntime.get(context.server()).resynchronize(context.player().getUUID());
            }
        });

        // Withdraws the sender's choice for one ability instance; errors share the night_decision
        // message key.
        ServerPlayNetworking.registerGlobalReceiver(ClearAbilityDecisionPayload.TYPE, (payload, context) -> {
            try {
                ServerRuntime.get(context.server()).clearAbilityDecision(
                    payload.matchId(),
                    context.player().getUUID(),
                    payload.abilityInstance());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "clear_ability_decision", exception);
                ServerRuntime.get(context.server()).resynchronize(context.player().getUUID());
            }
        });

        // Passes on an ability instance for the sender; on failure the sender is resynchronized
        // like the other decision handlers.
        ServerPlayNetworking.registerGlobalReceiver(PassAbilityPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            try {
                manager.passAbility(payload.matchId(), context.player().getUUID(), payload.abilityInstance());
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "pass_ability", exception);
                manager.resynchronize(context.player().getUUID());
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(AnswerPromptPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            try {
                if (payload.skipped()) {
                    manager.skipPrompt(payload.matchId(), context.player().getUUID(), payload.promptId());
                } else {
                    manager.answerPrompt(
                        payload.matchId(),
                        context.player().getUUID(),
                        payload.promptId(),
                        payload.target().toDomain());
                }
            } catch (RuntimeException exception) {
                sendFailure(context.player(), "answer_prompt", exception);
                manager.resynchronize(context.player().getUUID());
            }
        });
    }

    /**
     * Reports a save future's result to the player. The error context comes from the success key's
     * prefix: keys starting with command.veiled.maps.draft_ use save_draft and the rest use
     * publish_map. For example, command.veiled.maps.draft_saved_closed gives save_draft and
     * command.veiled.maps.saved_closed gives publish_map.
     */
    private static void reportMapSave(
        ServerPlayer player, String mapId, java.util.concurrent.CompletableFuture<Void> save,
        String successKey) {
        OperationContext operation = new OperationContext(
            successKey.startsWith("command.veiled.maps.draft_")
                ? "error.veiled.operation.save_draft"
                : "error.veiled.operation.publish_map",
            java.util.List.of(mapId));
        // Completion runs on the player's server so chat output and sendFailure stay on the server
        // thread. A successful save sends the success key as a translated message, and a failure
        // is reported under action save_map.
        save.whenCompleteAsync((ignored, failure) -> {
            if (failure == null) {
                player.sendSystemMessage(
                    net.minecraft.network.chat.Component.translatable(successKey));
            } else {
                sendFailure(player, "save_map", operation, failure);
            }
        }, player.level().getServer());
    }

    /**
     * Chooses an operation key from the action name. Only the generic action key takes arguments,
     * namely the action name. For example, select_ability maps to night_decision with no
     * arguments, and set_roster_counts maps to the generic key with the argument
     * set_roster_counts.
     */
    private static void sendFailure(ServerPlayer player, String action, Throwable failure) {
        String key = switch (action) {
            case "start_match" -> "error.veiled.operation.start_match";
            case "nominate" -> "error.veiled.operation.nominate";
            case "toggle_hand" -> "error.veiled.operation.toggle_hand";
            // All four night-decision actions share one key, so the client message does not tell
            // them apart.
            case "select_ability", "clear_ability_decision", "pass_ability",
                 "answer_prompt" -> "error.veiled.operation.night_decision";
            default -> "error.veiled.operation.action";
        };
        sendFailure(player, action, new OperationContext(
            key, key.equals("error.veiled.operation.action") ? java.util.List.of(action) : java.util.List.of()),
            failure);
    }

    /**
     * Central failure path. The throwable is projected into a message key, arguments and detail
     * issues, and the result is sent as an ActionResultPayload with success false together with
     * the operation context.
     */
    public static void sendFailure(ServerPlayer player, String action, OperationContext operation,
                                   Throwable failure) {
        ActionFailureProjector.View projected = ActionFailureProjector.project(failure);
        // A full error log with the stack trace is written when the projection is not client-safe,
        // or when the failure or its unwrapped cause carries suppressed exceptions, since the
        // client payload shows none of that.
        if (!projected.clientSafe() || failure.getSuppressed().length > 0
            || FailureCauses.unwrap(failure).getSuppressed().length > 0) {
            Veiled.LOGGER.error(
                "Veiled action {} failed for {}", action, player.getUUID(), failure);
        }
        ActionResultPayload payload = new ActionResultPayload(
            action, false, operation.translationKey(), operation.arguments(),
            projected.messageKey(), projected.arguments(),
            projected.details().stream().map(DiagnosticIssuePayload::from).toList());
        // When the details list carries the truncation marker, the full detail list from the
        // projection is written to the log at warn level.
        if (payload.details().stream().anyMatch(issue -> issue.translationKey()
            .equals("error.veiled.diagnostics.truncated"))) {
            Veiled.LOGGER.warn("Complete validation report for action {} by {}: {}",
                action, player.getUUID(), projected.details());
        }
        ServerPlayNetworking.send(player, payload);
    }

    /**
     * Wraps a fixed reason such as PERMISSION_DENIED in a GameRuleException, so it follows the
     * same key choice and projection as a thrown failure.
     */
    private static void sendFailure(ServerPlayer player, String action, String reason) {
        sendFailure(player, action, new GameRuleException(reason));
    }
}
