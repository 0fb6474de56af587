/*
 * Carries a game session's public events into the Minecraft world: a scoreboard team groups the
 * match players, invisibility shows who is publicly dead, glowing marks a nominee, sounds play for
 * votes and splash payloads go to clients. beginMatch must run first, since it resets the revealed
 * life states and the event counter and rebuilds the team. The reveal methods then update
 * PublicLifeState and reapply each player's team and visibility through restoreParticipant.
 * endMatch undoes the visibility, removes the team and clears the state.
 */
package net.dornerex.veiled.server.match;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.VeiledTicks;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPresentation;
import net.dornerex.veiled.game.meeting.VoteIntent;
import net.dornerex.veiled.game.presentation.PublicLifeState;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.network.payload.SplashPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.voice.VoicePolicyService;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class MinecraftPresentation implements MatchPresentation {
    /**
     * The fixed name lets the stale-team cleanup, requireMatchTeam and endMatch all find the same
     * team.
     */
    private static final String MATCH_TEAM_NAME = "veiled_game";
    private static final Holder<SoundEvent> VOTE_NO =
            Holder.direct(SoundEvent.createVariableRangeEvent(Veiled.id("vote_no")));
    /**
     * Raises the pitch by seven semitones (2^(7/12) ≈ 1.498), so a yes vote sounds higher than the
     * no sound, which plays at pitch 1.
     */
    private static final float VOTE_YES_PITCH = (float) Math.pow(2.0, 7.0 / 12.0);
    private final GameSession session;
    private final MinecraftServer server;
    private final MinecraftMatchHost minecraft;
    private final VoicePolicyService voice;
    /**
     * Life states as shown to players; these can differ from the session's true alive flags until
     * a reveal copies them over.
     */
    private final PublicLifeState publicLife = new PublicLifeState();
    /**
     * Pre-incremented before each use, so the first splash after beginMatch carries event id "1".
     */
    private long nextEventId;

    public MinecraftPresentation(GameSession session, MinecraftServer server, MinecraftMatchHost minecraft, VoicePolicyService voice) {
        this.session = session;
        this.server = server;
        this.minecraft = minecraft;
        this.voice = voice;
    }

    @Override
    public void beginMatch() {
        publicLife.clear();
        nextEventId = 0;
        // Vanilla addPlayerTeam throws when the name already exists, so a team left from an
        // earlier match is removed first.
        clearStaleMatchTeam(server);
        PlayerTeam team = server.getScoreboard().addPlayerTeam(MATCH_TEAM_NAME);
        configureMatchTeam(team);
        for (var player : session.players()) restoreParticipant(player.id());
    }

    @Override
    public void restoreParticipant(java.util.UUID playerId) {
        var player = session.findPlayer(playerId);
        if (player == null) return;
        var live = minecraft.player(playerId);
        if (live == null) return;
        PlayerTeam team = requireMatchTeam();
        server.getScoreboard().addPlayerToTeam(live.getScoreboardName(), team);
        // Visibility follows the publicly shown state, not session truth. Because friendly
        // invisibles are visible to the team, members still see publicly dead players as
        // translucent.
        live.setInvisible(!publicLife.alive(player.id()));
    }

    @Override
    public void revealLifeState(java.util.UUID playerId) {
        var player = session.player(playerId);
        publicLife.reveal(playerId, player.alive());
        restoreParticipant(playerId);
    }

    @Override
    public void revealAllLifeStates() {
        // Every entry is rebuilt from the session before any visuals change; the second pass then
        // applies them.
        publicLife.clear();
        for (var player : session.players()) publicLife.reveal(player.id(), player.alive());
        for (var player : session.players()) restoreParticipant(player.id());
    }

    @Override
    public boolean publiclyAlive(java.util.UUID playerId) {
        return publicLife.alive(playerId);
    }

    @Override
    public void endMatch() {
        voice.clearDefendingSpeaker();
        for (var player : session.players()) {
            var live = minecraft.player(player.id());
            if (live != null) live.setInvisible(false);
        }
        var team = server.getScoreboard().getPlayerTeam(MATCH_TEAM_NAME);
        if (team != null) server.getScoreboard().removePlayerTeam(team);
        publicLife.clear();
    }

    public static void clearStaleMatchTeam(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam stale = scoreboard.getPlayerTeam(MATCH_TEAM_NAME);
        if (stale != null) scoreboard.removePlayerTeam(stale);
    }

    /**
     * Recreates and configures the team when it is absent, so restoreParticipant still works if
     * the team was removed after beginMatch.
     */
    private PlayerTeam requireMatchTeam() {
        PlayerTeam team = server.getScoreboard().getPlayerTeam(MATCH_TEAM_NAME);
        if (team == null) {
            team = server.getScoreboard().addPlayerTeam(MATCH_TEAM_NAME);
            configureMatchTeam(team);
        }
        return team;
    }

    private void configureMatchTeam(PlayerTeam team) {
        // Lets members see their invisible (publicly dead) teammates, and keeps damage between
        // them enabled.
        team.setSeeFriendlyInvisibles(true);
        team.setAllowFriendlyFire(true);
    }

    /** Activa o quita el brillo (glow) del jugador nominado, en vivo. */
    @Override
    public void setNomineeGlow(java.util.UUID id, boolean glowing) {
        var player = minecraft.player(id);
        if (player != null) player.setGlowingTag(glowing);
    }
    @Override public void setDefendingSpeaker(java.util.UUID playerId, double gain) {
        voice.setDefendingSpeaker(playerId, gain);
    }
    @Override public void clearDefendingSpeaker() {
        voice.clearDefendingSpeaker();
    }

    @Override public void playVoteSound(java.util.UUID playerId, VoteIntent intent) {
        var player = minecraft.player(playerId);
        if (player == null) return;
        var origin = player.position();
        var sound = intent == VoteIntent.YES ? SoundEvents.NOTE_BLOCK_SNARE : VOTE_NO;
        float pitch = intent == VoteIntent.YES ? VOTE_YES_PITCH : 1.0F;
        // One seed is shared by all listeners, so each client picks the same sound variant.
        long seed = player.getRandom().nextLong();
        for (var listener : player.level().players()) {
            // Volume grows with distance because Minecraft widens a sound's audible range as
            // volume rises above 1. A listener 32 blocks away gets 32/16 + 1 = 3.0, and one at the
            // origin gets 1.
            float volume = Math.max(1.0F, (float) (listener.position().distanceTo(origin) / 16.0 + 1.0));
            listener.connection.send(new ClientboundSoundPacket(sound, SoundSource.BLOCKS,
                    origin.x, origin.y, origin.z, volume, pitch, seed));
        }
    }
    @Override
    public void splash(java.util.UUID id, String title, String subtitle) {
        // The short forms fill in an empty argument, INFORMATION priority and the "information"
        // group.
        splash(id, title, subtitle, "");
    }

    @Override
    public void splash(java.util.UUID id, String title, String subtitle, String argument) {
        splash(id, title, subtitle, argument, UiNoticePriority.INFORMATION, "information");
    }

    @Override
    public void splash(
        java.util.UUID id, String title, String subtitle, String argument,
        UiNoticePriority priority, String group) {
        // Each call takes a fresh event id and stamps the current match id and phase onto the
        // payload.
        sendSplash(id, new SplashPayload(title, subtitle, argument, duration(priority), priority,
            group, Long.toString(++nextEventId), session.matchId().value(), session.phase()));
    }

    private void sendSplash(java.util.UUID id, SplashPayload payload) {
        var player = minecraft.player(id);
        // Players who are not online are skipped without error.
        if (player != null) ServerPlayNetworking.send(player, payload);
    }

    private long duration(UiNoticePriority priority) {
        return switch (priority) {
            // These priorities have fixed lengths in ticks; every other priority uses the
            // configured event splash length.
            case ROLE_ASSIGNMENT -> VeiledTicks.seconds(6);
            case PUBLIC_DECLARATION -> VeiledTicks.seconds(8);
            case LIFE_EVENT -> VeiledTicks.seconds(5);
            case NOMINATION -> VeiledTicks.seconds(4);
            default -> session.config().eventSplashTicks();
        };
    }

    @Override
    public void splashAll(String title, String subtitle) {
        splashAll(title, subtitle, "");
    }

    @Override
    public void splashAll(String title, String subtitle, String argument) {
        splashAll(title, subtitle, argument, UiNoticePriority.INFORMATION, "information");
    }

    @Override
    public void splashAll(
        String title, String subtitle, String argument,
        UiNoticePriority priority, String group) {
        // One payload, and so one event id, is shared by every recipient of this broadcast.
        var payload = new SplashPayload(title, subtitle, argument, duration(priority), priority,
            group, Long.toString(++nextEventId), session.matchId().value(), session.phase());
        for (var p : session.players()) sendSplash(p.id(), payload);
        // Observers of this same match also get the notice. When no runtime is found for the
        // server, only players receive it.
        var observers = ServerRuntime.find(server);
        if (observers != null) {
            for (var observer : observers.observers().entries()) {
                if (observer.matchId().equals(session.matchId())) {
                    sendSplash(observer.playerId(), payload);
                }
            }
        }
    }
}
