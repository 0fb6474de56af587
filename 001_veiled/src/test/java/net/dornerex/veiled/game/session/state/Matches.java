/*
 * Builds a started GameSession for tests on the auto_standard preset. Players get UUIDs (0, i),
 * and the map has one slot and one acoustic room per player. The host and the audit output are
 * proxies. The roster comes from RosterAllocator on the ROSTER stream of the given seed, so the
 * same seed and pins give the same deal. The hand-state service of the latest started session is
 * kept in a static field, and meeting raises hands through it, so meeting acts on the session most
 * recently built.
 */
package net.dornerex.veiled.game.session.state;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

import net.dornerex.veiled.CoreStartupTest;
import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.search.RosterAllocator;
import net.dornerex.veiled.game.history.output.MatchHistoryOutput;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.game.mechanics.meeting.HandStateService;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchAuditOutput;
import net.dornerex.veiled.game.session.contract.MatchHost;
import net.dornerex.veiled.game.session.contract.MatchMap;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.RuntimePositionPlan;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

/** Builds a started match on a test host whose ports accept everything. */
final class Matches {
    static HandStateService hands;

    /** Player i (UUID 0,i) gets the i-th pinned role, as the next-match role pins do. */
    static GameSession started(int count, long seed, String... pinned) {
        CoreStartupTest.startCore();
        ContentCatalog content = ContentCatalog.fromRegistries();
        var roster = content.resolvePreset("auto_standard", count);
        var ids = IntStream.range(0, count).mapToObj(i -> new UUID(0, i)).toList();
        var players = new LinkedHashMap<UUID, GamePlayer>();
        ids.forEach(id -> players.put(id, new GamePlayer(id, 2)));
        var pins = new LinkedHashMap<UUID, String>();
        // Pins fill from player 0 upward; passing more roles than players makes ids.get throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < pinned.length; i++) pins.put(ids.get(i), pinned[i]);
        var slots = new ArrayList<PlayerSlot>();
        var rooms = new LinkedHashMap<Integer, AcousticRoomId>();
        for (int i = 0; i < count; i++) {
            // The slot's first region sits at x = 100 + 10i and its second at x = i; for player 3
            // that is x = 130 and x = 3.
            slots.add(new PlayerSlot(region(100 + i * 10), region(i)));
            rooms.put(i, new AcousticRoomId(i));
        }
        var map = new MatchMap(new CircularPlayArea(0, 0, 500), region(0), slots, List.of(region(-5)), region(0));
        // The host proxy hands out this position plan, which has one acoustic room per player
        // index.
        var host = (MatchHost) port(MatchHost.class, new RuntimePositionPlan(rooms));
        // The match id carries the seed as its low bits, so sessions with different seeds get
        // different ids.
        var session = new GameSession(new MatchId(new UUID(1, seed)), host, GameConfigs.standard(), roster, map, players,
                new RosterAllocator(content).allocate(ids, roster, pins, null, new Random(RandomDomain.ROSTER.seed(seed))),
                seed, hands = new HandStateService(), (MatchAuditOutput) port(MatchAuditOutput.class, null), content);
        session.start();
        return session;
    }

    /** Runs one meeting: player 1 nominates, the given players raise their hands. */
    static void meeting(GameSession session, UUID nominee, int... raisedHands) {
        long tick = 100;
        // Ticks start at 100 and advance one at a time until discussion opens, so the nomination
        // is made during discussion.
        session.beginMeetingForTesting(tick);
        while (session.meeting().state() != MeetingState.DISCUSSION) session.tick(++tick);
        session.nominate(new UUID(0, 1), nominee);
        // Hands go up only after the nomination, through the static hand-state service.
        for (int i : raisedHands) hands.set(new UUID(0, i), HandState.UP);
        while (session.phase() == MatchPhase.MEETING && tick < 20_000) session.tick(++tick);
    }

    private static PositionRegion region(double x) {
        return new PositionRegion(x, 64, 0, 0, 0, 2);
    }

    /** Every port answers yes; interfaces answer with further such ports. */
    private static Object port(Class<?> type, RuntimePositionPlan plan) {
        InvocationHandler handler = (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // Default methods run their own body, so only abstract methods get the fixed answers
            // below.
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            // equals compares identity, hashCode is the identity hash, and toString gives the
            // port's simple type name.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            if (r == RuntimePositionPlan.class) return plan;
            if (r == MatchHistoryOutput.class) return MatchHistoryOutput.NONE;
            // Boolean methods answer true, except historySealed, which answers false.
            if (r == boolean.class) return !method.getName().equals("historySealed");
            if (r == long.class) return 0L;
            if (r == String.class) return "test";
            // An interface return type gets another proxy built the same way and sharing the plan;
            // any other return type gets null.
            return r.isInterface() ? port(r, plan) : null;
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
