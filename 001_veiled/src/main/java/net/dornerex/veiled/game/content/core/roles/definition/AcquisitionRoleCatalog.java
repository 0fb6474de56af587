/*
 * Holds the role ids that CoreAcquisitionPolicies.declarations maps to its ordinary acquisition
 * descriptor. It sits alongside that class's own ORDINARY, INSTIGATORS and ADDITIONAL sets.
 */
package net.dornerex.veiled.game.content.core.roles.definition;

import java.util.Set;

public final class AcquisitionRoleCatalog {
    /**
     * Set.of fails class initialisation on a duplicate, so each id appears once; mummer is listed
     * here but is replaced by its own descriptor in declarations.
     */
    public static final Set<String> IDS = Set.of(
        "auditor", "apothecary", "sentinel", "cartographer", "fool", "forgetful", "doubter",
        "overeager", "hostage", "forger", "censor", "ballot_thief", "infiltrator", "ice_witch",
        "headsman", "mimic", "reaper", "harbinger", "potential_man_villager",
        "potential_man_burdener", "potential_man_accomplice", "goon", "goon_burdener",
        "mummer", "good_twin", "evil_twin");

    private AcquisitionRoleCatalog() {
    }
}
