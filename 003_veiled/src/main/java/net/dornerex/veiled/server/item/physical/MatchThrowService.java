/*
 * Runs each player's item throw as a begin step and a finish step, keyed by player UUID. begin
 * checks the selected hotbar slot and its stack and stores a snapshot with the start tick;
 * captureFinish then stamps an operation id, a whole-stack flag and the finish tick; finish
 * rechecks slot and stack against the snapshot and drops the item with a charge based on the ticks
 * between begin and capture. finish needs captureFinish first, because a null operation id never
 * matches. cancel, discard and cleanup clear state, with cleanup removing throws from another
 * match or older than the tick limit.
 */
package net.dornerex.veiled.server.item.physical;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.ItemThrowState;
import net.dornerex.veiled.item.ItemThrowTuning;
import net.dornerex.veiled.network.payload.inventory.BeginItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.FinishItemThrowPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Server-authoritative two-step throws; the client may request a token but never the launched item. */
public final class MatchThrowService {
    /**
     * finishOperation stays null and finishTick stays 0 until captureFinish records them.
     */
    private record PendingThrow(UUID matchId, long token, int slot, ItemStack snapshot, long startedTick, UUID finishOperation, boolean entireStack, long finishTick){}
    /**
     * This tick limit caps both the charge duration accepted by finish and how long cleanup keeps
     * a pending throw.
     */
    private static final long MAX_PENDING_TICKS = 1200L;
    /**
     * cancelled remembers the last cancelled token per player, so a begin arriving after its own
     * cancel is refused.
     */
    private final Map<UUID,PendingThrow> pending=new HashMap<>(); private final Map<UUID,Long> cancelled=new HashMap<>(); private final ItemStackAdapter stacks=new ItemStackAdapter(); private final GroundItemInteractionService interactions=new GroundItemInteractionService();

    public boolean begin(ServerPlayer player, BeginItemThrowPayload payload){
        PendingThrow existing=pending.get(player.getUUID());
        // Repeating begin with the same token and match changes nothing and keeps the original
        // start tick; it is answered true only while the slot and stack still match the snapshot.
        if(existing!=null&&existing.token()==payload.token()&&existing.matchId().equals(payload.matchId()))return existing.slot()==payload.selectedSlot()&&ItemThrowState.sameStack(existing.snapshot(),player.getInventory().getItem(existing.slot()));
        if(Objects.equals(cancelled.get(player.getUUID()),payload.token()))return false;
        // A pending throw with any other token is dropped before the new one is validated, even if
        // validation then fails.
        pending.remove(player.getUUID());
        GameSession session=admittedSession(player,payload.matchId());
        if(session==null)return false;
        int slot=player.getInventory().getSelectedSlot();
        // The selected slot must be a hotbar slot, 0 to 8, and must equal the slot the client
        // reported.
        if(slot!=payload.selectedSlot()||slot<0||slot>8)return false;
        ItemStack stack=player.getInventory().getItem(slot);
        if(stack.isEmpty())return false;
        ItemStackAdapter.IdentityResult identity=stacks.inspectCurrent(stack,session.matchId().value(),session.items());
        if(identity.identity()==ItemStackAdapter.StackIdentity.INVALID_MATCH_ITEM)return false;
        MatchItem item=identity.item();
        // Plain items (item null) may be thrown; a match item must be Held by this player in this
        // slot, controlled by them, and droppable by definition.
        if(item!=null&&(!item.location().equals(new ItemLocation.Held(player.getUUID(),slot))||!session.items().controls(player.getUUID(),item.id())||!session.itemSystems().definitions().require(item.definitionId()).droppable()))return false;
        // The stack is copied so later inventory changes cannot alter the snapshot used by finish.
        pending.put(player.getUUID(),new PendingThrow(payload.matchId(),payload.token(),slot,stack.copy(),player.level().getServer().getTickCount(),null,false,0L));return true;
    }

    /** Records the finish request once per token; a repeated request is accepted only if it matches the recorded one. */
    public boolean captureFinish(ServerPlayer player,FinishItemThrowPayload payload){
        PendingThrow existing=pending.get(player.getUUID());
        if(existing==null||existing.token()!=payload.token()||!existing.matchId().equals(payload.matchId()))return false;
        // A repeated capture is accepted only if its operation id and whole-stack flag match, and
        // the first finish tick is kept.
        if(existing.finishOperation()!=null)return existing.finishOperation().equals(payload.operationId())&&existing.entireStack()==payload.entireStack();
        pending.put(player.getUUID(),new PendingThrow(existing.matchId(),existing.token(),existing.slot(),existing.snapshot(),existing.startedTick(),payload.operationId(),payload.entireStack(),player.level().getServer().getTickCount()));
        return true;
    }

    public boolean finish(ServerPlayer player, FinishItemThrowPayload payload){
        PendingThrow existing=pending.get(player.getUUID());
        if(existing==null||existing.token()!=payload.token()||!existing.matchId().equals(payload.matchId())||!payload.operationId().equals(existing.finishOperation()))return false;
        // The pending throw is removed before the remaining checks, so a failed finish cannot be
        // retried with the same token.
        pending.remove(player.getUUID());
        GameSession session=admittedSession(player,existing.matchId()); if(session==null||player.getInventory().getSelectedSlot()!=existing.slot())return false;
        ItemStack current=player.getInventory().getItem(existing.slot());
        if(!ItemThrowState.sameStack(existing.snapshot(),current))return false;
        // A throw begun at tick 100 and captured at tick 130 gives a duration of 30 ticks for
        // stageForTicks; a negative duration or one over the limit is rejected.
        long duration=existing.finishTick()-existing.startedTick(); if(duration<0||duration>MAX_PENDING_TICKS)return false;
        interactions.dropSelected(player,existing.entireStack(),ItemLaunch.charged(player,ItemThrowTuning.stageForTicks(duration)));
        return true;
    }

    /**
     * The token is recorded as cancelled even when no pending throw matched it, so its begin is
     * refused if it arrives later.
     */
    public void cancel(ServerPlayer player,UUID match,long token){PendingThrow existing=pending.get(player.getUUID());if(existing!=null&&existing.token()==token&&existing.matchId().equals(match))pending.remove(player.getUUID());cancelled.put(player.getUUID(),token);}

    /** Server tick at which the player's pending throw began, or -1 when there is none. */
    public long startedTick(UUID playerId){PendingThrow existing=pending.get(playerId);return existing==null?-1:existing.startedTick();}

    /** Server tick at which the player's pending throw was finished, or -1 until a finish has been captured. */
    public long finishTick(UUID playerId){PendingThrow existing=pending.get(playerId);return existing==null||existing.finishOperation()==null?-1:existing.finishTick();}

    public void discard(UUID player){pending.remove(player);cancelled.remove(player);}

    private static GameSession admittedSession(ServerPlayer player, UUID matchId) {
        GameManager manager = ServerRuntime.find(player.level().getServer());
        GameSession session = manager == null ? null : manager.session();
        // A session is returned only when the player may interact and the session is the match the
        // request names.
        return GroundItemInteractionPolicy.canInteract(manager, session, player) && session.matchId().value().equals(matchId) ? session : null;
    }

    public void cleanup(GameSession session, long tick) {
        UUID active = session == null ? null : session.matchId().value();
        // With no session, active is null, so every entry is removed. Otherwise an entry started
        // at tick 100 is kept through tick 1300 and removed at tick 1301, when 1201 exceeds the
        // limit.
        pending.entrySet().removeIf(entry -> !Objects.equals(entry.getValue().matchId(), active) || tick - entry.getValue().startedTick() > MAX_PENDING_TICKS);
    }
}
