/*
 * One mark alternative for a recorded opportunity; a null target stands for skipping the ability.
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

import net.dornerex.veiled.game.history.information.GrimoireOpportunityRecord;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

record MarkOverride(GrimoireOpportunityRecord opportunity, AbilityTarget target) {}
