package net.dornerex.veiled.server.match;

import net.dornerex.veiled.game.session.state.MatchId;

/** Read-only status of a match termination. */
public record MatchTerminationStatus(MatchId matchId,
                                     MatchShutdownStage stage,
                                     int retryFailures,
                                     long nextRetryTicks,
                                     String lastFailure) {}
