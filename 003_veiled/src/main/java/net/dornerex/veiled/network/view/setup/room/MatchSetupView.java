/*
 * Immutable match setup snapshot at one revision: roster, map choice, override counts,
 * participants, maps, issues and locator bar mode.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.List;

import net.dornerex.veiled.config.model.LocatorBarMode;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.setup.roster.MatchSetupRosterView;

public record MatchSetupView(long revision,MatchSetupRosterView roster,String selectedMapId,
    int overrideCount,int timingOverrideCount,int ruleOverrideCount,int advancedOverrideCount,
    int roleOverrideCount,List<LobbyParticipantView>participants,
    List<MatchSetupMapView>maps,List<MatchSetupIssueView>issues,
    LocatorBarMode locatorBarMode,LocatorBarMode defaultLocatorBarMode,
    boolean locatorBarOverridden){
public MatchSetupView{participants=List.copyOf(participants);maps=List.copyOf(maps);issues=List.copyOf(issues);}
/**
 * Returns a copy with only the revision changed; the other components pass through the constructor
 * again.
 */
public MatchSetupView withRevision(long nextRevision){
  return new MatchSetupView(nextRevision,roster,selectedMapId,overrideCount,timingOverrideCount,ruleOverrideCount,advancedOverrideCount,roleOverrideCount,participants,maps,issues,locatorBarMode,defaultLocatorBarMode,locatorBarOverridden);}
/**
 * Only top-level issues count, so map issues do not affect readiness, and an empty list means
 * ready.
 */
public boolean ready(){return issues.stream().noneMatch(issue->issue.severity()==IssueSeverity.ERROR);}
/**
 * Returns null when no map id matches, including when selectedMapId is null.
 */
public MatchSetupMapView selectedMap(){return maps.stream().filter(map->map.id().equals(selectedMapId)).findFirst().orElse(null);}}
