/*
 * Bundles one Advocate qualification block with the nomination, vote outcome, status application
 * and source vote it involves, plus the outcome's fact id, which orders a series of such blocks.
 */
package net.dornerex.veiled.journal;

import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.history.QualificationBlockRecord;
import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.VoteRecord;

record AdvocateBlockContext(
        NominationRecord nomination,
        VoteOutcomeRecord outcome,
        QualificationBlockRecord block,
        NightStatusApplicationRecord application,
        VoteRecord vote,
        long outcomeFactId
) {
}
