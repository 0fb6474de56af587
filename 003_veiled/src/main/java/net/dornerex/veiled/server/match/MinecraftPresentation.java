/*
 * Presents a running match on a Minecraft server. It keeps a public life-state record that changes
 * only through the reveal calls and maps it onto player invisibility. Players are placed in one
 * shared scoreboard team whose members can see invisible teammates. It also sends splash notices
 * to participants and to observers of the match, plays vote cues, and passes defending-speaker
 * settings to the voice service. For the match end, sealHistory stores the final history and seals
 * the recap capture. prepareFinalHistory and prepareMatchEnd later read that stored history and
 * recap. beginMatch resets the per-match state and builds the team, and endMatch undoes both.
 */
package net.dornerex.veiled.server.match;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.history.output.DetachedHistoryWork;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.knowledge.presentation.PublicLifeState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.contract.MatchPresentation;
import net.dornerex.veiled.game.session.ending.MatchEndPresentation;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.network.payload.match.SplashPayload;
import net.dornerex.veiled.presentation.journal.storage.JournalPaths;
import net.dornerex.veiled.presentation.journal.storage.MatchJournal;
import net.dornerex.veiled.presentation.journal.storage.PendingNarrativeWrite;
import net.dornerex.veiled.presentation.recap.MatchRecapCapture;
import net.dornerex.veiled.presentation.recap.ending.MatchEndPlan;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class MinecraftPresentation implements MatchPresentation {

    /**
     * Shared by beginMatch, requireMatchTeam, endMatch and clearStaleMatchTeam, so any team
     * already holding this name is treated as the match team and is removed at the start of a
     * match.
     */
    private static final String MATCH_TEAM_NAME = "veiled_game";
    /**
     * Wraps the custom event directly in a holder rather than taking it from the registry, so it
     * can be sent in a sound packet without a registry lookup.
     */
    private static final Holder<SoundEvent> VOTE_NO = Holder.direct(SoundEvent.createVariableRangeEvent(
            Veiled.id("vote_no")));
    /**
     * 2^(7/12) ≈ 1.498, the pitch multiplier for seven equal-tempered semitones above the base
     * note.
     */
    private static final float VOTE_YES_PITCH = (float) Math.pow(2.0, 7.0 / 12.0);

    private final GameSession session;
    private final MatchRecapCapture recap;
    /**
     * Null until prepareMatchEnd runs; matchEndPlan() returns whatever was stored last.
     */
    private MatchEndPlan matchEndPlan;
    /**
     * Null until sealHistory runs; prepareFinalHistory passes it on as it stands.
     */
    private FinalHistorySnapshot finalHistory;
    private final MinecraftServer server;
    private final MinecraftMatchHost minecraft;
    private final VoicePolicyService voice;
    /**
     * Holds what players have been shown about life and death, not the session's actual state;
     * restoreParticipant reads it to decide invisibility.
     */
    private final PublicLifeState publicLife = new PublicLifeState();
    /**
     * Per-match splash counter, reset in beginMatch and pre-incremented, so the first splash of a
     * match carries id "1".
     */
    private long nextEventId;

    public MinecraftPresentation(GameSession session, MinecraftServer server, MinecraftMatchHost minecraft, VoicePolicyService voice) {
        this.session = session;
        this.recap = new MatchRecapCapture(session);
        this.server = server;
        this.minecraft = minecraft;
        this.voice = voice;
    }

    public void matchEndPreparationFailed(RuntimeException failure) {
        Veiled.LOGGER.error("Could not prepare live match result", failure);
    }

    public void sealHistory(FinalHistorySnapshot history) { finalHistory = history; recap.seal(history); }
    /**
     * Sealed is judged by whether the capture holds a recap, not by whether finalHistory was
     * stored.
     */
    public boolean historySealed() { return recap.recap() != null; }
    public MatchRecap sealedRecap() { return recap.recap(); }
    public boolean recapHistoryFailed() { return recap.historyFailed(); }
    /**
     * prepareFinalHistory casts the journal to MatchJournal and uses its path, so this check is
     * its precondition.
     */
    public boolean finalHistoryAvailable() { return session.journal() instanceof MatchJournal journal && journal.path() != null; }

    public DetachedHistoryWork prepareFinalHistory() {
        MatchRecap recap = this.recap.recap();
        try {
            // If capture throws, the catch below still returns a write to the same journal
            // location, so the caller always gets work to run.
            return PendingNarrativeWrite.capture(
                    finalHistory,
                    session.content(),
                    recap,
                    ((MatchJournal) session.journal()).path()
            );
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Could not capture final journal for match {}", session.matchId(), failure);
            // The fallback puts a fixed explanatory narrative beside the journal path, with no
            // history and an empty map, and still carries the recap. A failure inside this
            // fallback is not caught.
            return new PendingNarrativeWrite(
                    JournalPaths.narrativeBeside(((MatchJournal) session.journal()).path()),
                    "The selective narrative could not be prepared. See the separate recap history.\n",
                    null,
                    Map.of(),
                    recap
            );
        }
    }

    public MatchEndPresentation prepareMatchEnd() {
        MatchEndPlan plan;
        try {
            plan = MatchEndPlan.prepare(recap.recap());
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Could not prepare detailed match result", failure);
            // The fallback is built from the same recap, so a failed detailed preparation still
            // produces a plan.
            plan = MatchEndPlan.fallback(this.recap.recap());
        }
        matchEndPlan = plan;
        // Clients get only the plan's content hash, its subtitle count and its completeness flag,
        // not the plan itself.
        return new MatchEndPresentation(plan.contentHash(), plan.recap().story().subtitles().size(), plan.complete());
    }

    public MatchEndPlan matchEndPlan() { return matchEndPlan; }

    public void beginMatch() {
        publicLife.clear();
        nextEventId = 0L;
        // Removing a leftover team first is required because the scoreboard's addPlayerTeam
        // rejects a name that is already taken.
        clearStaleMatchTeam(server);
        PlayerTeam team = server.getScoreboard().addPlayerTeam(MATCH_TEAM_NAME);
        configureMatchTeam(team);
        // Runs after publicLife was cleared, so each player's visibility reflects only the empty
        // public record.
        for (GamePlayer gamePlayer : session.players()) {
            restoreParticipant(gamePlayer.id());
        }
    }

    public void restoreParticipant(UUID playerId) {
        GamePlayer gamePlayer = session.findPlayer(playerId);
        // Non-participants and offline players are skipped silently; the call can be repeated for
        // the same player later.
        if (gamePlayer == null) {
            return;
        }
        ServerPlayer player = minecraft.player(playerId);
        if (player == null) {
            return;
        }
        // Recreates the team if something removed it mid-match, so a participant always lands in a
        // configured team.
        PlayerTeam team = requireMatchTeam();
        server.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
        // Players whose death has been made public become invisible. Because the team sees
        // friendly invisibles, other members still see them translucently.
        player.setInvisible(!publicLife.alive(gamePlayer.id()));
    }

    public void revealLifeState(UUID playerId) {
        GamePlayer player = session.player(playerId);
        // Copies the player's actual alive flag into the public record, then re-applies team
        // membership and visibility for that player alone.
        publicLife.reveal(playerId, player.alive());
        restoreParticipant(playerId);
    }

    public void revealAllLifeStates() {
        // All states are revealed before any are applied, so restoreParticipant always reads the
        // complete public record.
        publicLife.clear();
        for (GamePlayer player : session.players()) {
            publicLife.reveal(player.id(), player.alive());
        }
        for (GamePlayer gamePlayer : session.players()) {
            restoreParticipant(gamePlayer.id());
        }
    }

    @Override public boolean publiclyAlive(UUID playerId) { return publicLife.alive(playerId); }

    public void endMatch() {
        voice.clearDefendingSpeaker();
        for (GamePlayer gamePlayer : session.players()) {
            ServerPlayer player = minecraft.player(gamePlayer.id());
            if (player != null) {
                // Visibility is restored for every online participant before the team is dropped,
                // so no player stays invisible after the match.
                player.setInvisible(false);
            }
        }
        PlayerTeam team = server.getScoreboard().getPlayerTeam(MATCH_TEAM_NAME);
        if (team != null) {
            server.getScoreboard().removePlayerTeam(team);
        }
        publicLife.clear();
    }

    /**
     * Static so the stale team can be removed with only a server at hand, without a presentation
     * instance.
     */
    public static void clearStaleMatchTeam(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(MATCH_TEAM_NAME);
        if (team != null) {
            scoreboard.removePlayerTeam(team);
        }
    }

    private PlayerTeam requireMatchTeam() {
        PlayerTeam team = server.getScoreboard().getPlayerTeam(MATCH_TEAM_NAME);
        if (team == null) {
            team = server.getScoreboard().addPlayerTeam(MATCH_TEAM_NAME);
            configureMatchTeam(team);
        }
        return team;
    }

    private void configureMatchTeam(PlayerTeam team) {
        // Seeing friendly invisibles lets team members still see players hidden as publicly dead.
        // Friendly fire stays on even though everyone shares the team.
        team.setSeeFriendlyInvisibles(true);
        team.setAllowFriendlyFire(true);
    }

    public void setNomineeGlow(UUID id, boolean glowing) {
        ServerPlayer player = minecraft.player(id);
        if (player != null) {
            player.setGlowingTag(glowing);
        }
    }

    public void setDefendingSpeaker(UUID playerId, double gain) { voice.setDefendingSpeaker(playerId, gain); }

    public void clearDefendingSpeaker() { voice.clearDefendingSpeaker(); }

    /**
     * Plays the vote cue from the voter's position to every player in the
     * voter's level. “Yes” uses a raised snare note; “No” uses the custom
     * vote_no sound at normal pitch. Volume grows with listener distance.
     */
    public void playVoteSound(UUID playerId, VoteIntent intent) {
        ServerPlayer voter = minecraft.player(playerId);
        if (voter == null) {
            return;
        }
        Vec3 origin = voter.position();
        Holder<SoundEvent> sound = intent == VoteIntent.YES
                ? SoundEvents.NOTE_BLOCK_SNARE
                : VOTE_NO;
        float pitch = intent == VoteIntent.YES ? VOTE_YES_PITCH : 1.0F;
        // One random seed is shared by every listener's packet.
        long seed = voter.getRandom().nextLong();
        // Only players in the voter's level hear the cue.
        for (ServerPlayer listener : voter.level().players()) {
            // Volume is distance/16 + 1, and at least 1. A listener 32 blocks away gets 32/16 + 1
            // = 3.0, and the voter gets 1.0.
            float volume = Math.max(1.0F, (float) (listener.position().distanceTo(origin) / 16.0 + 1.0));
            listener.connection.send(new ClientboundSoundPacket(sound, SoundSource.BLOCKS, origin.x, origin.y, origin.z,
                    volume, pitch, seed));
        }
    }

    public void splash(UUID id, String title, String subtitle) {
        // Defaults to an empty argument, INFORMATION priority and the group "information".
        splash(id, title, subtitle, "");
    }

    public void splash(UUID id, String title, String subtitle, String argument) {
        splash(id, title, subtitle, argument, UiNoticePriority.INFORMATION, "information");
    }

    public void splash(UUID id, String title, String subtitle, String argument,
            UiNoticePriority priority, String group) {
        // Every call takes a new event id from nextEventId, even when the recipient turns out to
        // be offline.
        sendSplash(id, new SplashPayload(title, subtitle, argument,
                duration(priority), priority, group, Long.toString(nextEventId += 1), session.matchId().value(),
                session.phase()));
    }

    private void sendSplash(UUID id, SplashPayload payload) {
        ServerPlayer player = minecraft.player(id);
        // Offline recipients are skipped without error.
        if (player != null) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Gives the display time in ticks. Four priorities use fixed second counts, and every other
     * priority uses the configured event splash length.
     */
    private long duration(UiNoticePriority priority) {
        return switch (priority) {
            case ROLE_ASSIGNMENT -> VeiledTicks.seconds(6);
            case PUBLIC_DECLARATION -> VeiledTicks.seconds(8);
            case LIFE_EVENT -> VeiledTicks.seconds(5);
            case NOMINATION -> VeiledTicks.seconds(4);
            default -> session.config().eventSplashTicks();
        };
    }

    public void splashAll(String title, String subtitle) {
        splashAll(title, subtitle, "");
    }

    public void splashAll(String title, String subtitle, String argument) {
        splashAll(title, subtitle, argument, UiNoticePriority.INFORMATION, "information");
    }

    public void splashAll(String title, String subtitle, String argument,
            UiNoticePriority priority, String group) {
        // One payload with one event id is built and shared by all recipients, so participants and
        // observers see the same notice id.
        SplashPayload payload = new SplashPayload(title, subtitle, argument, duration(priority),
                priority, group, Long.toString(nextEventId += 1), session.matchId().value(), session.phase());

        for (GamePlayer player : session.players()) {
            sendSplash(player.id(), payload);
        }

        // Observers registered for this match id get the same splash. When no manager is found for
        // the server, only participants receive it.
        GameManager manager = ServerRuntime.find(server);
        if (manager != null) {
            for (ObserverEntry entry : manager.observers().entries()) {
                if (entry.matchId().equals(session.matchId())) {
                    sendSplash(entry.playerId(), payload);
                }
            }
        }
    }

    public void notice(UUID recipient, MatchNotice notice) {
        splash(recipient, notice.titleKey(), notice.subtitleKey(), notice.argument(), priority(notice.kind()), notice.group());
    }

    public void noticeAll(MatchNotice notice) {
        splashAll(notice.titleKey(), notice.subtitleKey(), notice.argument(), priority(notice.kind()), notice.group());
    }

    /**
     * Maps each notice kind one-to-one to the priority of the same name, which in turn picks the
     * splash duration.
     */
    private static UiNoticePriority priority(MatchNotice.Kind kind) {
        return switch (kind) {
            case INFORMATION -> UiNoticePriority.INFORMATION;
            case PHASE -> UiNoticePriority.PHASE;
            case NOMINATION -> UiNoticePriority.NOMINATION;
            case ROLE_ASSIGNMENT -> UiNoticePriority.ROLE_ASSIGNMENT;
            case PUBLIC_DECLARATION -> UiNoticePriority.PUBLIC_DECLARATION;
            case LIFE_EVENT -> UiNoticePriority.LIFE_EVENT;
            case REQUIRED_CHOICE -> UiNoticePriority.REQUIRED_CHOICE;
            case GAME_END -> UiNoticePriority.GAME_END;
            case ERROR -> UiNoticePriority.ERROR;
        };
    }
}
