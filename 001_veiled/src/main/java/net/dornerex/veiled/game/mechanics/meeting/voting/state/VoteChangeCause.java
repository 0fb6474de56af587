/*
 * Why a vote changed: a reason id plus an optional source player, role and ability.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.UUID;

public record VoteChangeCause(String reasonId, UUID sourcePlayer, String sourceRoleId, String sourceAbilityId) {}
