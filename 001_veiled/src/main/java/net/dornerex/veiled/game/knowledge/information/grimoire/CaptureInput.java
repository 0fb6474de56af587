/*
 * Carries one eligible night ability of a living actor, together with its target spec, grimoire
 * projections and whether choosing no target is allowed.
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

import java.util.List;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.participant.player.GamePlayer;

record CaptureInput(GamePlayer actor, AbilityInstance ability, TargetSpec spec,
                    List<GrimoireMark> projections, boolean maySkip) {}
