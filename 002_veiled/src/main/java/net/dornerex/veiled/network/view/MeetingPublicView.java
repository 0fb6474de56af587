package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.meeting.MeetingState;

/** Public meeting board state. */
public record MeetingPublicView(
        MeetingState state,
        UUID currentNominee,
        List<UUID> boardOccupants,
        long meetingRemainingTicks,
        long nominationEndTick) {}
