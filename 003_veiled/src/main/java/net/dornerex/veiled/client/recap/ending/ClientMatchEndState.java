/*
 * Tracks the end-of-match recap shown on the client: it accepts timing samples from the server,
 * fetches and verifies the recap content, and decides when the player has actually watched it.
 * receive() sets or advances the shared sample, tick() keeps requesting content until content()
 * stores a verified recap, and render() draws the HUD each frame and records whether it stayed
 * visible. Between samples, receive() turns those visibility flags into a count of watched ticks
 * and credits the summary once the reveal has been seen to the end. clear() resets every field
 * together whenever the room, match or admission changes or the player leaves GAME_END.
 */
package net.dornerex.veiled.client.recap.ending;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hud.ending.MatchEndHud;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientFeatureLifecycles;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientMatchLifecycleState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.ClientVoiceMixState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.recap.MatchEndContentPayload;
import net.dornerex.veiled.network.recap.MatchEndPayload;
import net.dornerex.veiled.network.recap.RecapCodec;
import net.dornerex.veiled.network.recap.RequestMatchEndContentPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class ClientMatchEndState {
    /**
     * Latest accepted server sample; null means no end screen is active, and every other field is
     * only meaningful while it is set.
     */
    private static MatchEndPayload sample;
    /**
     * Decoded recap for the current sample's content hash; stays null until content() accepts a
     * payload that passes every check.
     */
    private static MatchRecap recap;
    /**
     * System.nanoTime() of the last frame the HUD was drawn; 0 means no frame has been drawn since
     * clear().
     */
    private static long lastRender;
    private static long lastSampleAt;
    /**
     * Game ticks the player has watched without interruption since the last reveal finished; reset
     * whenever visibility breaks.
     */
    private static long visibleTicks;
    /**
     * Set by render() on each uninterrupted frame and cleared on every accepted sample, so
     * accumulation needs at least one good frame between two samples.
     */
    private static boolean continuouslyVisible;
    /**
     * Long.MIN_VALUE means no content request has been sent yet, so tick() sends the first one at
     * once.
     */
    private static long requestedAtTick = Long.MIN_VALUE;

    private ClientMatchEndState() {
    }

    public static void receive(MatchEndPayload next) {
        // Admission is null for participants and set to an observer session id for spectators;
        // each kind must match its own client view, which must already be in GAME_END.
        if (ClientMatchLifecycleState.leaving(next.match())) return;
        RoomView room = ClientRoomState.view();
        if (room == null || !room.roomEpoch().equals(next.room())) return;
        PlayerGameView view = ClientGameState.view();
        boolean participant = next.admission() == null && view != null
                && view.matchId().equals(next.match()) && view.phase() == MatchPhase.GAME_END;
        boolean observer = next.admission() != null && next.match().equals(ClientAudienceState.matchId())
                && next.admission().equals(ClientAudienceState.observerSessionId()) && ClientAudienceState.view() != null
                && ClientAudienceState.view().match().phase() == MatchPhase.GAME_END;
        if (!participant && !observer) return;
        ClientFeatureLifecycles.matchEnding(next.match());
        // A sample for another room, match or admission replaces the current state, so clear()
        // runs before it is stored.
        if (sample != null && (!sample.room().equals(next.room()) || !sample.match().equals(next.match())
                || !Objects.equals(next.admission(), sample.admission()))) clear();
        if (sample != null && sample.match().equals(next.match())) {
            // Later samples must strictly advance the clock and keep the same content and layout;
            // anything else, including duplicates or reordered packets, is dropped.
            if (next.elapsedTicks() <= sample.elapsedTicks()
                    || !next.contentHash().equals(sample.contentHash())
                    || next.titleOffset() != sample.titleOffset()
                    || next.firstEntryOffset() != sample.firstEntryOffset()
                    || next.entryGapTicks() != sample.entryGapTicks()
                    || next.durationTicks() != sample.durationTicks()
                    || !Objects.equals(next.admission(), sample.admission())) return;
            long now = System.nanoTime();
            long lastReveal = lastRevealOffset();
            // Ticks count only if the recap is loaded, the sample is complete, a frame was drawn
            // within 250 ms and the previous sample came within 750 ms, and the last entry had
            // already appeared by that previous sample.
            if (recap != null && sample.complete() && continuouslyVisible
                    && now - lastRender <= 250_000_000L
                    && now - lastSampleAt <= 750_000_000L
                    && sample.elapsedTicks() >= lastReveal) {
                visibleTicks += next.elapsedTicks() - sample.elapsedTicks();
                // Example: duration 200 and last reveal 120 need 80 watched ticks, so credit comes
                // once elapsed reaches 200 with visibleTicks at or above 80.
                if (next.elapsedTicks() >= sample.durationTicks()
                        && visibleTicks >= sample.durationTicks() - lastReveal) {
                    ClientMatchRecapStore.creditLiveSummary(
                            new RecapKey(sample.room(), sample.match()), sample.contentHash(),
                            sample.admission(), recap);
                }
            } else if (sample.elapsedTicks() >= lastReveal) visibleTicks = 0L;
            continuouslyVisible = false;
            lastSampleAt = now;
            sample = next;
            acceptClock(next);
            return;
        }
        // First sample for this match: any earlier recap belongs to other content, and the sound
        // plays only for live endings, not replays.
        recap = null;
        sample = next;
        acceptClock(next);
        lastSampleAt = System.nanoTime();
        if (next.purpose() == MatchEndPayload.Purpose.LIVE) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F));
        }
    }

    private static void acceptClock(MatchEndPayload sample) {
        // Example: first entry at 40, 4 entries, gap 20 gives 40 + 3 * 20 = 100, so elapsed 50
        // sends voice playback progress 0.5; a zero offset sends 1.0.
        long lastReveal = sample.entryCount() == 0 ? sample.titleOffset()
                : sample.firstEntryOffset()
                + (sample.entryCount() - 1L) * sample.entryGapTicks();
        ClientVoiceMixState.playback(sample.room(), sample.match(),
                lastReveal == 0L ? 1.0D : Math.clamp(
                        (double) sample.elapsedTicks() / lastReveal, 0.0D, 1.0D));
    }

    public static void content(MatchEndContentPayload content) {
        // Content is accepted only for the exact room, match, admission and hash of the current
        // sample, which drops stale replies to earlier requests.
        if (sample == null || !sample.room().equals(content.room())
                || !sample.match().equals(content.match())
                || !Objects.equals(sample.admission(), content.admission())
                || !sample.contentHash().equals(content.contentHash())) return;
        MatchRecap decoded = decode(content);
        // The subtitle count must equal the sample's entryCount and the winning team must agree,
        // so the HUD timing and the text describe the same story.
        if (decoded != null && decoded.story().subtitles().size() == sample.entryCount()
                && decoded.winningTeam() == sample.winningTeam()) recap = decoded;
    }

    /** Requests the recap content for the current sample, at most once every 20 game ticks. */
    public static void tick() {
        if (sample == null || recap != null) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;
        long now = client.level.getGameTime();
        if (requestedAtTick != Long.MIN_VALUE && now - requestedAtTick < 20L) return;
        requestedAtTick = now;
        ClientPlayNetworking.send(new RequestMatchEndContentPayload(sample.room(),
                sample.match(), sample.admission(), sample.contentHash()));
    }

    private static long lastRevealOffset() {
        // With no recap or no subtitles the title is the last thing revealed.
        if (recap == null || recap.story().subtitles().isEmpty()) return sample.titleOffset();
        try {
            return Math.addExact(sample.firstEntryOffset(), Math.multiplyExact(
                    recap.story().subtitles().size() - 1L, sample.entryGapTicks()));
        } catch (ArithmeticException invalid) {
            // On overflow no elapsed value reaches MAX_VALUE, so the watched-ticks accounting
            // never starts.
            return Long.MAX_VALUE;
        }
    }

    private static MatchRecap decode(MatchEndContentPayload payload) {
        try {
            byte[] content = payload.content();
            // HexFormat.of() writes lowercase hex, so the hash matches only if the server sent it
            // in lowercase too.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
            if (!hash.equals(payload.contentHash())) return null;
            MatchRecap decoded = RecapCodec.decode(content);
            // Besides a matching digest, the decoded recap must name the payload's match and hold
            // at most 32 subtitles; codec errors also yield null.
            return decoded.matchId().equals(payload.match())
                    && decoded.story().subtitles().size() <= 32 ? decoded : null;
        } catch (IllegalArgumentException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    public static void clear() {
        // Resetting the HUD along with the fields keeps its scroll and animation state from
        // carrying into the next match.
        MatchEndHud.reset();
        sample = null;
        recap = null;
        requestedAtTick = Long.MIN_VALUE;
        visibleTicks = 0L;
        lastSampleAt = 0L;
        lastRender = 0L;
        continuouslyVisible = false;
    }

    public static void render(GuiGraphicsExtractor graphics) {
        if (sample == null) return;
        PlayerGameView view = ClientGameState.view();
        boolean participant = sample.admission() == null && view != null
                && view.matchId().equals(sample.match()) && view.phase() == MatchPhase.GAME_END;
        // Eligibility is checked again each frame, so the end screen closes as soon as the client
        // views leave GAME_END or change match.
        boolean observer = sample.admission() != null && sample.match().equals(ClientAudienceState.matchId())
                && sample.admission().equals(ClientAudienceState.observerSessionId())
                && ClientAudienceState.view() != null
                && ClientAudienceState.view().match().phase() == MatchPhase.GAME_END;
        if (!participant && !observer) {
            clear();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() != null || !client.getWindow().isFocused()) {
            // Visibility only counts while no screen is open and the window has focus.
            continuouslyVisible = false;
            return;
        }
        long now = System.nanoTime();
        boolean visible = MatchEndHud.render(graphics, sample, recap);
        // A gap of more than 250 ms between frames, or the HUD reporting nothing drawn, counts as
        // looking away and zeroes the watched ticks.
        if (!visible || (lastRender != 0L && now - lastRender > 250_000_000L)) {
            continuouslyVisible = false;
            visibleTicks = 0L;
        } else continuouslyVisible = true;
        lastRender = now;
    }

    public static boolean scroll(double amount) {
        // Scrolling goes to the HUD only while no screen is open; otherwise false lets the caller
        // handle it.
        return sample != null && Minecraft.getInstance().gui.screen() == null
                && MatchEndHud.scroll(amount);
    }
}
