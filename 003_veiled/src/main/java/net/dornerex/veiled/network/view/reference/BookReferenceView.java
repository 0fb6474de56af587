/*
 * Reference snapshot at one revision: base roster, available and guaranteed role ids, public role
 * rules and role views.
 */
package net.dornerex.veiled.network.view.reference;

import java.util.List;

import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;

public record BookReferenceView(long revision,RosterConfigurationView baseRoster,
    List<String>availableRoleIds,List<String>guaranteedRoleIds,
    List<PublicRoleRuleView>publicRoleRules,List<RolePublicView>roles){
/**
 * Copies the four lists unmodifiable; baseRoster is stored as given.
 */
public BookReferenceView{availableRoleIds=List.copyOf(availableRoleIds);guaranteedRoleIds=List.copyOf(guaranteedRoleIds);publicRoleRules=List.copyOf(publicRoleRules);roles=List.copyOf(roles);}}
