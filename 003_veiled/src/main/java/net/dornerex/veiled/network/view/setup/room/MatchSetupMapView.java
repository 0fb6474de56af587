/*
 * One selectable map with slot counts, a compatibility flag and its copied issue list.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.List;

public record MatchSetupMapView(String id,String displayName,int playerSlots,
    int executionPositions,boolean compatible,List<MatchSetupIssueView>issues){
public MatchSetupMapView{issues=List.copyOf(issues);}}
