/*
 * Decides whether a player may change blocks, use their inventory or count as an active map
 * editor, by combining editor, lobby, observer and connection state with predicates supplied by
 * the caller. canModifyEditorWorld is the shared base check, and the two broader checks call it as
 * one of their last rules. Each broader check is an ordered chain of early returns in which the
 * first rule that matches decides the result, so moving a line changes who is allowed. The class
 * holds no mutable state of its own, and every answer is computed fresh from the collaborators.
 */
package net.dornerex.veiled.server.runtime;

import java.util.function.Predicate;

import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.PlayerConnectionCoordinator;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Centralizes world mutation access checks across editor and match rules. */
public final class PlayerWorldAccess {
    private final EditorRuntimeRegistry editorRuntimes;
    private final MapAdministrationService mapAdmin;
    private final LobbyRuntimeAccess lobbyAccess;
    private final MatchAudienceService observers;
    private final PlayerConnectionCoordinator connections;
    private final Predicate<ServerPlayer> privateWaitingRestricted;
    private final Predicate<ServerPlayer> administrator;
    private final Predicate<Level> activeLevel;

    /**
     * The parameter order puts activeLevel before administrator, unlike the field order, so
     * callers passing two lambdas by position must follow this order.
     */
    public PlayerWorldAccess(
            EditorRuntimeRegistry editorRuntimes,
            MapAdministrationService mapAdmin,
            LobbyRuntimeAccess lobbyAccess,
            MatchAudienceService observers,
            PlayerConnectionCoordinator connections,
            Predicate<ServerPlayer> privateWaitingRestricted,
            Predicate<Level> activeLevel,
            Predicate<ServerPlayer> administrator) {
        this.editorRuntimes = editorRuntimes;
        this.mapAdmin = mapAdmin;
        this.lobbyAccess = lobbyAccess;
        this.observers = observers;
        this.connections = connections;
        this.privateWaitingRestricted = privateWaitingRestricted;
        this.activeLevel = activeLevel;
        this.administrator = administrator;
    }

    /**
     * All four conditions must hold: there is an edit-purpose runtime registered under the
     * player's UUID, the player is currently in that runtime's level, and the player has an active
     * map-admin session. A player who walks into another level or whose session ends loses edit
     * rights at once.
     */
    public boolean canModifyEditorWorld(ServerPlayer player) {
        RuntimeMap runtime = editorRuntimes.get(player.getUUID());
        return runtime != null
                && runtime.purpose() == WorldPurpose.EDIT
                && player.level() == runtime.level()
                && mapAdmin.hasActiveSession(player.getUUID());
    }

    /**
     * Private-waiting and ordinary-observer restrictions are checked before the administrator
     * exemption, so they apply to administrators too. Otherwise a player editing their own edit
     * world is never restricted, and everyone else falls through to the connection rule.
     */
    public boolean inventoryRestricted(ServerPlayer player) {
        if (privateWaitingRestricted.test(player)) return true;
        if (observers.ordinaryObserver(player.getUUID())) return true;
        if (administrator.test(player)) return false;
        return !canModifyEditorWorld(player) && connections.inventoryRestricted(player);
    }

    /**
     * Lobby levels, private waiting and levels protected while saving deny everyone,
     * administrators included. In an active level only administrators may build, and anywhere else
     * editors in their own edit world and non-participants may.
     */
    public boolean canModifyWorld(ServerPlayer player) {
        if (lobbyAccess.isLobbyLevel(player.level())) return false;
        if (privateWaitingRestricted.test(player)) return false;
        if (EditorWorldMutationTracker.protectedForSave(player.level())) return false;
        if (activeLevel.test(player.level())) return administrator.test(player);
        return canModifyEditorWorld(player) || !connections.veiledParticipant(player);
    }

    /**
     * Performs no access check of its own and only forwards the player's UUID to the registry.
     */
    public void markEditorWorldChanged(ServerPlayer player) {
        editorRuntimes.markWorldChanged(player.getUUID());
    }
}
