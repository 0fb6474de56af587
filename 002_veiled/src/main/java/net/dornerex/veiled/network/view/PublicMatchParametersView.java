/*
 * Public rule parameters of a match, with the role rules and the public hitman target role ids
 * both held as unmodifiable copies.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

public record PublicMatchParametersView(List<PublicRoleRuleView> roleRules, List<String> publicHitmanTargetRoleIds) {
    public PublicMatchParametersView { roleRules = List.copyOf(roleRules);
        publicHitmanTargetRoleIds = List.copyOf(publicHitmanTargetRoleIds); }
    /**
     * Gives empty lists. PlayerGameView's shorter constructors use this as their default.
     */
    public PublicMatchParametersView() { this(List.of(), List.of()); }
}
