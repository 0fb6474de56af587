/*
 * Tracks an automatic move of eligible connected players into observing a running match, keyed by
 * player UUID and driven by tick. Connection events create pending assignments, and a decline pins
 * a declined one. Disconnects and replaced player objects act only when the stored object is the
 * same instance. Each tick rechecks eligibility, enters due players as observers and presents the
 * result to them, retrying failed steps with backoff. Entered and declined entries stay in the map
 * until eligibility for their match ends, which stops the same player being placed again.
 */
package net.dornerex.veiled.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;

final class PrivateMatchObserverPlacement<C> {
    interface Access<C> {
        List<C> connected();
        UUID id(C player);
        UUID eligible(C player);
        boolean blocked(UUID player);
        boolean observing(C player,UUID match);
        void enter(C player);
        void publish(C player);
    }
    private enum State{PENDING,PRESENTING,ENTERED,DECLINED}
    private record Assignment<C>(C player,UUID match,State state,long due,int failures){}
    private final Access<C> access;private final LinkedHashMap<UUID,Assignment<C>> assignments=new LinkedHashMap<>();

    PrivateMatchObserverPlacement(Access<C> access){this.access=Objects.requireNonNull(access);}
    void connected(C player){
        UUID match=access.eligible(player);if(match==null)return;
        Assignment<C> previous=assignments.get(access.id(player));
        // An existing assignment for the same player object and match is kept, so repeated
        // connection events do not reset an entered or declined player to pending.
        if(previous==null||previous.player()!=player||!previous.match().equals(match))assignments.put(access.id(player),new Assignment<>(player,match,State.PENDING,0,0));
    }
    void activated(UUID match){for(C player:access.connected())if(match.equals(access.eligible(player)))connected(player);}
    void decline(C player){UUID match=access.eligible(player);if(match!=null)assignments.put(access.id(player),new Assignment<>(player,match,State.DECLINED,0,0));}
    void disconnected(C player){assignments.computeIfPresent(access.id(player),(id,value)->value.player()==player?null:value);}
    void replaced(C previous,C replacement){
        UUID id=access.id(previous);Assignment<C> assignment=assignments.get(id);if(assignment==null||assignment.player()!=previous)return;
        // A declined choice carries over to the replacement object; any other state is dropped, so
        // the replacement is placed only after a new connected call.
        if(assignment.state()==State.DECLINED)assignments.put(id,new Assignment<>(replacement,assignment.match(),State.DECLINED,0,0));
        else assignments.remove(id);
    }
    // Handles at most four due assignments per tick; failures retry with exponential backoff capped at 1200 ticks.
    void tick(long tick){
        int budget=4;var iterator=assignments.entrySet().iterator();
        while(iterator.hasNext()){
            var entry=iterator.next();Assignment<C> assignment=entry.getValue();C player=assignment.player();
            // This runs before the state and budget checks, so an entry in any state is purged
            // once its player is no longer eligible for that match.
            if(!assignment.match().equals(access.eligible(player))){iterator.remove();continue;}
            // Only due pending or presenting entries spend budget. With 4, the fifth such entry
            // sees 0 and waits, and because entries iterate in insertion order, older keys are
            // served first.
            if((assignment.state()!=State.PENDING&&assignment.state()!=State.PRESENTING)||assignment.due()>tick||budget--<=0)continue;
            UUID id=access.id(player);
            if(assignment.state()==State.PRESENTING){publish(entry,tick);continue;}
            // A blocked player retries after 40 ticks and keeps its failure count.
            if(access.blocked(id)){entry.setValue(new Assignment<>(player,assignment.match(),State.PENDING,tick+40,assignment.failures()));continue;}
            try{if(!access.observing(player,assignment.match()))access.enter(player);entry.setValue(new Assignment<>(player,assignment.match(),State.PRESENTING,0,0));}
            catch(RuntimeException failure){int failures=assignment.failures()+1;entry.setValue(new Assignment<>(player,assignment.match(),State.PENDING,tick+Math.min(1200,40L<<Math.min(5,failures-1)),failures));if(failures==1||failures%100==0)Veiled.LOGGER.warn("Automatic observer placement failed for {}",id,failure);continue;}
            publish(entry,tick);
        }
    }
    private void publish(Map.Entry<UUID,Assignment<C>> entry,long tick){
        Assignment<C> assignment=entry.getValue();
        // A failed presentation stays in the presenting state with the same backoff, so the retry
        // publishes again without entering again; success marks the entry entered with its
        // counters cleared.
        try{access.publish(assignment.player());entry.setValue(new Assignment<>(assignment.player(),assignment.match(),State.ENTERED,0,0));}
        catch(RuntimeException failure){int failures=assignment.failures()+1;entry.setValue(new Assignment<>(assignment.player(),assignment.match(),State.PRESENTING,tick+Math.min(1200,40L<<Math.min(5,failures-1)),failures));if(failures==1||failures%100==0)Veiled.LOGGER.warn("Automatic observer presentation failed for {}",entry.getKey(),failure);}
    }
}
