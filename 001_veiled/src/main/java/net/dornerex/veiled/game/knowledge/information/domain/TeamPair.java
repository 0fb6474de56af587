/*
 * Ordered team pair used by same-team searches, one team per player.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import net.dornerex.veiled.game.content.role.definition.Team;

record TeamPair(Team first, Team second) { }
