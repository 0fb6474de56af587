/*
 * One public rule of a role, with its named arguments copied unmodifiable.
 */
package net.dornerex.veiled.network.view.reference;

import java.util.List;

public record PublicRoleRuleView(String ownerRoleId,String ruleId,List<PublicRuleArgumentView>arguments){public PublicRoleRuleView{arguments=List.copyOf(arguments);}}
