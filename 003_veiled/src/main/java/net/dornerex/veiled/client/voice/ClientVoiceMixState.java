/*
 * Holds the server's end-of-match voice mix and a terminal flag in volatile static fields, which
 * the network receive path, the per-tick check and the audio lookups share. receive accepts a
 * payload only for the current room, spatial context and a match in GAME_END, and drops stale
 * revisions. When listener or speaker epochs change, it resets the terminal filters. tick clears
 * everything once the match is being left or the payload stops matching, then recomputes the flag.
 * mix, position and playbackDistance read the payload only while the flag is set and the payload
 * is under 250 ms old.
 */
package net.dornerex.veiled.client.voice;

import java.util.UUID;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientMatchLifecycleState;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;
import net.dornerex.veiled.network.payload.spatial.VoiceMixPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.world.phys.Vec3;

/** Immutable terminal audience snapshot, scoped by its room and match. */
public final class ClientVoiceMixState {
	/**
	 * Pairs the payload with its System.nanoTime arrival, which currentMix uses to judge
	 * freshness.
	 */
	private record Accepted(VoiceMixPayload payload, long receivedNanos) { }
	/**
	 * Local playback clock, scoped to a room and match; mix applies it only when both equal the
	 * snapshot's.
	 */
	private record Playback(UUID room, UUID match, double progress) { }

	private static volatile Playback playback;
	private static volatile Accepted accepted;
	private static volatile boolean terminal;

	private ClientVoiceMixState() { }

	public static void receive(VoiceMixPayload payload) {
		if (!current(payload)) return;
		var previous = accepted;
		// Within the same context and sequence, a payload is dropped unless its revision is newer
		// and its listener epoch has not gone back; e.g. previous revision 5 drops a new revision
		// 5, and revision 6 with a lower listener epoch is dropped too.
		if (previous != null && previous.payload().context().equals(payload.context())
				&& previous.payload().contextSequence() == payload.contextSequence()
				&& (payload.revision() <= previous.payload().revision()
				|| payload.listenerEpoch() < previous.payload().listenerEpoch())) return;
		// A changed listener epoch, or a speaker present in both payloads with a different epoch,
		// resets the terminal filters before the swap; speakers new to this payload do not trigger
		// it.
		if (previous != null && (payload.listenerEpoch() != previous.payload().listenerEpoch()
				|| payload.speakers().entrySet().stream().anyMatch(entry -> {
					var old = previous.payload().speakers().get(entry.getKey());
					return old != null && old.epoch() != entry.getValue().epoch();
				}))) VeiledSpatialVoice.resetTerminalFilters();
		accepted = new Accepted(payload, System.nanoTime());
		// Accepting a payload turns the terminal state on even before tick sees GAME_END.
		terminal = true;
	}

	/**
	 * Requires that the match is not being left, that the room epoch equals the payload room and
	 * that the spatial context and sequence match, plus a participant or observer view of this
	 * match in GAME_END.
	 */
	private static boolean current(VoiceMixPayload payload) {
		if (ClientMatchLifecycleState.leaving(payload.match())) return false;
		var room = ClientRoomState.view();
		if (room == null || !room.roomEpoch().equals(payload.room())
				|| !ClientSpatialState.matches(payload.context(), payload.contextSequence())) return false;
		PlayerGameView participant = ClientGameState.view();
		if (participant != null && participant.matchId().equals(payload.match())
				&& participant.phase() == MatchPhase.GAME_END) return true;
		ClientObserverView observer = ClientAudienceState.view();
		return observer != null && observer.match().matchId().equals(payload.match()) && observer.match().phase() == MatchPhase.GAME_END;
	}

	public static void tick() {
		var next = accepted;
		// clear also drops the playback clock and the flag, but the flag is recomputed below
		// anyway.
		if (next != null && !current(next.payload())) clear();
		PlayerGameView view = ClientGameState.view();
		ClientObserverView observer = ClientAudienceState.view();
		MatchLifecyclePayload lifecycle = ClientMatchLifecycleState.current();
		// Leaving either the played or the observed match clears all state and skips the
		// recompute.
		if ((view != null && ClientMatchLifecycleState.leaving(view.matchId()))
				|| (observer != null && ClientMatchLifecycleState.leaving(observer.match().matchId()))) {
			clear();
			return;
		}
		// && binds tighter than ||, so the lifecycle clause counts only when it reports GAME_END
		// for the match of the game or observer view.
		terminal = view != null && view.phase() == MatchPhase.GAME_END
				|| observer != null && observer.match().phase() == MatchPhase.GAME_END
				|| lifecycle != null && lifecycle.lifecycle() == MatchClientLifecycle.GAME_END
				&& ((view != null && lifecycle.matchId().equals(view.matchId()))
					|| (observer != null && lifecycle.matchId().equals(observer.match().matchId())));
	}

	/**
	 * Sets the flag without a payload; the lookups still return null until receive accepts one.
	 */
	public static void begin() {
		terminal = true;
	}

	public static boolean active() {
		return terminal;
	}

	/**
	 * Returns the payload only while terminal and at most 250,000,000 ns (250 ms) old; otherwise
	 * null, so callers fall back to packet values.
	 */
	private static Accepted currentMix() {
		var snapshot = accepted;
		return terminal && snapshot != null && System.nanoTime() - snapshot.receivedNanos() <= 250_000_000L
				? snapshot : null;
	}

	public static AcousticVoiceMix mix(UUID speaker, float packetDistance) {
		Accepted snapshot = currentMix();
		if (snapshot == null) return null;
		VoiceMixPayload.Entry entry = snapshot.payload().speakers().get(speaker);
		// A non-finite or non-positive distance yields no mix.
		if (entry == null || !Float.isFinite(packetDistance) || packetDistance <= 0f) return null;
		AcousticVoiceMix mix = entry.mix();
		var clock = playback;
		// Takes the larger progress when the clock belongs to the same room and match, so playback
		// never lags the local clock.
		double progress = clock != null && clock.room().equals(snapshot.payload().room())
				&& clock.match().equals(snapshot.payload().match())
					? Math.max(mix.progress(), clock.progress()) : mix.progress();
		// Example: outerCost 20 and packetDistance 12.7 give limit 12, sourceLimit capped at 12
		// and clearCost at 11; distance 0.5 gives limit 1 and clear cap 0.
		int limit = Math.min(mix.outerCost(), Math.max(1, (int) Math.floor(packetDistance)));
		return new AcousticVoiceMix(mix.sourceCost(), Math.min(mix.sourceLimit(), limit),
				mix.targetCost(), Math.min(mix.clearCost(), limit - 1), limit,
				mix.farLowPassAlpha(), progress);
	}

	public static Vec3 position(UUID speaker) {
		Accepted snapshot = currentMix();
		VoiceMixPayload.Entry entry = snapshot == null ? null : snapshot.payload().speakers().get(speaker);
		return entry == null ? null : new Vec3(entry.x(), entry.y(), entry.z());
	}

	public static float playbackDistance(UUID speaker, float packetDistance) {
		AcousticVoiceMix mix = mix(speaker, packetDistance);
		// Without a mix the packet distance passes through; e.g. 30 with outerCost 20 becomes 20.
		return mix == null ? packetDistance : Math.min(packetDistance, (float) mix.outerCost());
	}

	public static void playback(UUID room, UUID match, double progress) {
		// Progress is clamped to 0..1 before storing.
		playback = new Playback(room, match, Math.clamp(progress, 0d, 1d));
	}

	/**
	 * Drops only the payload; the terminal flag and the playback clock stay.
	 */
	public static void invalidate() {
		accepted = null;
	}

	public static void clear() {
		accepted = null;
		playback = null;
		terminal = false;
	}
}
