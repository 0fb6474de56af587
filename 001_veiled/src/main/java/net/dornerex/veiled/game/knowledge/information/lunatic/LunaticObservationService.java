/*
 * Tracks each lunatic's role episode, binds it to one observing player, and forwards the lunatic's
 * apparent night decisions to that observer as snapshots. initialize starts the episodes, binds
 * them to the starting Instigator, tells Instigator and Accomplice viewers who the lunatics are
 * and hands out safe claims. accepted stores each changed decision in latest and the ledger, and
 * deliver copies it into the observer's inbox, granting a fake-kill report once it locks.
 * beginNight clears latest and inboxes, so revisions restart at 1; bindings, closed ids, reports
 * and identity sets are kept.
 */
package net.dornerex.veiled.game.knowledge.information.lunatic;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.policies.InstigatorLeadership;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.transition.PerceivedTeamPolicy;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class LunaticObservationService {
    private final GameSession session;
    public LunaticObservationService(GameSession session){this.session=session;}
    public LunaticEpisode start(GamePlayer player){var episode=new LunaticEpisode(player.id(),player.roleGeneration());
        // A new role generation closes bindings sourced from the old episode but keeps those where
        // this player observes others.
        var previous=episodes.get(player.id());if(previous!=null&&!episode.equals(previous))roleLeaving(player.id(),true);
        // put returns null after roleLeaving removed the old episode, so a fact is logged for new
        // episodes; restarting the same episode logs nothing.
        if(!episode.equals(episodes.put(player.id(),episode)))session.ledger().causalFact(session.factContext(),new EpisodeStarted(episode));return episode;}
    public void initialize(){var leader=InstigatorLeadership.startingLeader(session);for(var player:session.playersBySeat()){if(!session.selectedRoles().actual(player.id(),"lunatic"))continue;
        // Episodes must be started before binding, because bindDirect rejects an episode that is
        // not the player's active one.
        bindDirect(start(player),leader.orElseThrow(()->new IllegalArgumentException("Lunatic requires a starting Instigator")).id());}
        refreshIdentities();
        for(var player:session.playersBySeat()){if(!session.selectedRoles().actual(player.id(),"lunatic"))continue;grantClaims(player,player.role().apparentDefinition());
        // Only the first hostage in seat order is recorded for each lunatic.
        session.playersBySeat().stream().filter(candidate->session.selectedRoles().actual(candidate.id(),"hostage")).findFirst().ifPresent(hostage->{session.apparentRoles().state(player.id()).hostage=hostage.id();
            var entry=new KnowledgeEntry(ObservationType.CUSTOM,InformationSubject.none(),InformationValue.player(hostage.id()),"hostage_identity",session.round(),session.phase());player.knowledge().add(entry);session.ledger().knowledgeGrant(session.factContext(),new KnowledgeGrantRecord(player.id(),"hostage_identity",entry));});}}
    private final java.util.Set<java.util.UUID> claimRecipients=new java.util.HashSet<>();
    /**
     * The set and the existing-entry check both block a second grant, so the two claims are
     * reserved at most once per recipient.
     */
    public void grantClaims(GamePlayer recipient,RoleDefinition appearance){if(claimRecipients.contains(recipient.id())||recipient.knowledge().entries().stream().anyMatch(knownEntry->knownEntry.source().equals("instigator_safe_claims")))return;
        var claims=session.absentGoodRoles().reserveSafeClaims(2,appearance);claimRecipients.add(recipient.id());var entry=new KnowledgeEntry(ObservationType.ROLE_ABSENT,InformationSubject.none(),InformationValue.roles(claims),"instigator_safe_claims",session.round(),session.phase());recipient.knowledge().add(entry);session.ledger().knowledgeGrant(session.factContext(),new KnowledgeGrantRecord(recipient.id(),"instigator_safe_claims",entry));}
    public ObservationBinding bindDirect(LunaticEpisode source,UUID observer){if(!source.equals(episodes.get(source.playerId())))throw new IllegalArgumentException("Inactive episode");session.player(observer);
        // Rebinding to the same observer while open returns the existing binding; a closed binding
        // stays in the map, so its episode can never be bound again.
        var existing=bindings.get(source);if(existing!=null){if(existing.observerPlayerId().equals(observer)&&!closed.contains(existing.id()))return existing;throw new IllegalStateException("Episode already bound");}
        var binding=new ObservationBinding(UUID.randomUUID(),source,observer,session.round(),session.currentTick());bindings.put(source,binding);session.ledger().causalFact(session.factContext(),new BindingCreated(binding));return binding;}
    /**
     * A binding is closed when its source is the removed episode, or, when preserveIncoming is
     * false, when this player is its observer. With no active episode, source is null and only
     * observer bindings can close.
     */
    public void roleLeaving(UUID player,boolean preserveIncoming){var source=episodes.remove(player);for(var binding:bindings.values()){if(!binding.source().equals(source)&&(preserveIncoming||!binding.observerPlayerId().equals(player)))continue;
        // closed.add returns false on repeats, so each binding logs one BindingClosed fact.
        if(closed.add(binding.id()))session.ledger().causalFact(session.factContext(),new BindingClosed(binding,"role_transition"));}}
    public void accepted(GamePlayer actor,AbilityInstance ability,NightDecisionState state,AbilityTarget target,boolean locked,DecisionOrigin origin){if(ability.nature()!=AbilityNature.APPARENT)return;var episode=episodes.get(actor.id());
        // Abilities from an earlier role generation are ignored, so a lunatic's stale actions
        // never reach the observer.
        if(episode==null||episode.roleGeneration()!=ability.roleGeneration())return;var definition=ability.definition();var key=new LunaticDecisionKey(episode,session.round(),definition.id());
        var previous=latest.get(key);var badges=ApparentRoleProfiles.killBadgeTargets(session,actor,definition.id(),target);
        var next=new LunaticDecisionSnapshot(key,definition.id(),definition.nameTranslationKey(),ActionPresentationRegistry.presentationIdForAbility(definition.id()),state,target,badges,locked,origin,previous==null?1:previous.revision()+1);
        // A duplicate with the same lock state returns before storing, so the revision advances
        // only on a real change; an origin-only change is dropped too.
        if(next.sameInput(previous)&&previous.locked()==locked)return;latest.put(key,next);session.ledger().causalFact(session.factContext(),new DecisionUpdated(next));
        var binding=bindings.get(episode);if(binding!=null&&!closed.contains(binding.id()))deliver(binding,next);}
    /**
     * Nothing is stored for a dead observer; revived replays the current round later.
     */
    private void deliver(ObservationBinding binding,LunaticDecisionSnapshot next){var observer=session.player(binding.observerPlayerId());if(!observer.alive())return;var inbox=inboxes.computeIfAbsent(observer.id(),ignored->new LinkedHashMap<>());
        // Only a visible change notifies night responses; a lock-only update still publishes the
        // view below.
        var previous=inbox.put(next.key(),next);if(!next.sameInput(previous))session.nightResponses().contentChanged(observer.id());
        // The report key joins the observer id and the decision key, so each locked slot yields
        // one fake-kill entry per observer; an unselected lock reports an empty player list.
        if(next.locked()&&reports.add(observer.id()+":"+next.key())){var entry=new KnowledgeEntry(ObservationType.CUSTOM,InformationSubject.player(next.key().source().playerId()),
            next.target()==null?InformationValue.players(List.of()):InformationValue.players(next.target().explicitPlayers()),"lunatic_fake_kill",next.key().round(),session.phase());
        observer.knowledge().add(entry);session.ledger().knowledgeGrant(session.factContext(),new KnowledgeGrantRecord(observer.id(),"lunatic_fake_kill",entry));}
        session.views().publish(observer.id());}
    public void revived(UUID viewer){for(var binding:bindings.values()){if(!binding.observerPlayerId().equals(viewer)||closed.contains(binding.id()))continue;
        // Replays every current-round snapshot of the episodes this viewer still observes through
        // deliver.
        latest.values().stream().filter(value->value.key().source().equals(binding.source())&&value.key().round()==session.round()).forEach(value->deliver(binding,value));}}
    /**
     * Returns snapshots in first-delivery order for that round, or empty if the viewer has no
     * inbox.
     */
    public List<LunaticDecisionSnapshot> deliveredDecisionsFor(UUID viewer,int round){return inboxes.getOrDefault(viewer,Map.of()).values().stream()
        .filter(value->value.key().round()==round).toList();}
    /**
     * Notifies and publishes only when an inbox existed.
     */
    public void retireIncomingForAcquisition(UUID viewer){if(inboxes.remove(viewer)==null)return;
        session.nightResponses().contentChanged(viewer);session.views().publish(viewer);}
    public void beginNight(){latest.clear();inboxes.clear();}
    /**
     * One binding per episode; closed holds binding ids ended by role transitions.
     */
    private final Map<LunaticEpisode,ObservationBinding>bindings=new LinkedHashMap<>();private final Set<UUID>closed=new HashSet<>();
    /**
     * Active episode per player; absent once roleLeaving runs.
     */
    private final Map<UUID,LunaticEpisode>episodes=new LinkedHashMap<>();
    /**
     * Newest snapshot per decision key, whether or not it was delivered.
     */
    private final Map<LunaticDecisionKey,LunaticDecisionSnapshot>latest=new LinkedHashMap<>();
    /**
     * Per observer, the newest delivered snapshot per key.
     */
    private final Map<UUID,Map<LunaticDecisionKey,LunaticDecisionSnapshot>>inboxes=new LinkedHashMap<>();
    /**
     * chairs holds the episodes each viewer has been told about; retired holds those later hidden
     * from that viewer.
     */
    private final Map<UUID,Set<LunaticEpisode>>chairs=new LinkedHashMap<>();private final Map<UUID,Set<LunaticEpisode>>retired=new LinkedHashMap<>();
    public void refreshIdentities(){session.apparentRoles().refreshTeams();for(var viewer:session.playersBySeat()){if(viewer.role()==null)continue;var role=viewer.role().definition().archetype();
        // Only Instigator or Accomplice roles, or revealed accomplices, learn lunatic identities.
        if(role!=RoleArchetype.INSTIGATOR&&role!=RoleArchetype.ACCOMPLICE&&!PerceivedTeamPolicy.isRevealedAccomplice(viewer))continue;
        // A viewer's own episode is skipped, and chairs.add returning false stops repeat grants on
        // later refreshes.
        for(var episode:episodes.values()){if(episode.playerId().equals(viewer.id()))continue;if(!chairs.computeIfAbsent(viewer.id(),ignored->new LinkedHashSet<>()).add(episode))continue;
        var entry=new KnowledgeEntry(ObservationType.PLAYER_ROLE,InformationSubject.player(episode.playerId()),InformationValue.role("lunatic"),"lunatic_identity",session.round(),session.phase());
        // A name-based UUID from match, viewer and episode gives the same id each call, so addOnce
        // keeps a single entry.
        var delivery=UUID.nameUUIDFromBytes((session.matchId().value()+":chair:"+viewer.id()+":"+episode).getBytes(StandardCharsets.UTF_8));
        viewer.knowledge().addOnce(delivery,entry);session.ledger().knowledgeGrant(session.factContext(),new KnowledgeGrantRecord(viewer.id(),"lunatic_identity",entry));session.views().publish(viewer.id());}}}
    public void retireIdentity(UUID viewer,LunaticEpisode episode){retired.computeIfAbsent(viewer,ignored->new HashSet<>()).add(episode);session.views().publish(viewer);}
    /**
     * distinct collapses several episodes of one player, from different role generations, into one
     * id.
     */
    public List<UUID>knownIdentityPlayersFor(UUID viewer){return chairs.getOrDefault(viewer,Set.of()).stream().filter(episode->!episode.playerId().equals(viewer))
        .filter(episode->!retired.getOrDefault(viewer,Set.of()).contains(episode)).map(LunaticEpisode::playerId).distinct().toList();}
    /**
     * Holds "observer:key" strings of fake-kill reports already granted.
     */
    private final java.util.Set<String>reports=new java.util.HashSet<>();
    /**
     * Facts written to the session ledger for episode starts, binding changes and decision
     * updates.
     */
    public record EpisodeStarted(LunaticEpisode episode)implements HistoryFact{}public record BindingCreated(ObservationBinding binding)implements HistoryFact{}
    public record BindingClosed(ObservationBinding binding,String reason)implements HistoryFact{}public record DecisionUpdated(LunaticDecisionSnapshot decision)implements HistoryFact{}
}
