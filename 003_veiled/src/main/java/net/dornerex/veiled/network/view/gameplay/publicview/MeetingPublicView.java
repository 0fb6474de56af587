/*
 * Public meeting state: the meeting phase, the current nominee, the board occupants and the
 * meeting and nomination timings.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;

public record MeetingPublicView(
    MeetingState state, UUID currentNominee, List<UUID> boardOccupants, long meetingRemainingTicks,
    long nominationEndTick) {}
