/*
 * One setup issue with severity, code, path, destination and copied arguments; ERROR severity
 * blocks MatchSetupView.ready.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.List;

import net.dornerex.veiled.map.validation.IssueSeverity;

public record MatchSetupIssueView(IssueSeverity severity,String code,String path,
    SetupIssueDestination destination,List<String>arguments){
public MatchSetupIssueView{arguments=List.copyOf(arguments);}}
