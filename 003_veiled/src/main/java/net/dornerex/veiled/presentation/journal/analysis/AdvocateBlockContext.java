/*
 * Bundles the records behind one Advocate qualification block on one vote outcome, with that
 * outcome's fact id, which later sorts the blocks within a chain.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;

record AdvocateBlockContext(NominationRecord nomination, VoteOutcomeRecord outcome, QualificationBlockRecord block,
                            NightStatusApplicationRecord application, VoteRecord vote, long outcomeFactId) {}
