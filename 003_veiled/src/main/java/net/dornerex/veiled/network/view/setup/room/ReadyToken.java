package net.dornerex.veiled.network.view.setup.room;

import java.util.Objects;
import java.util.UUID;

/** Readiness token tied to one waiting cycle and its revisions. */
public record ReadyToken(UUID roomEpoch,long waitingCycle,long selectionRevision,
    long publicRulesRevision,long rosterRevision){
/**
 * roomEpoch is required. Zero counts are valid; any negative cycle or revision throws.
 */
public ReadyToken{Objects.requireNonNull(roomEpoch);
if(waitingCycle<0L||selectionRevision<0L||publicRulesRevision<0L||rosterRevision<0L)
  throw new IllegalArgumentException("Negative readiness revision");}}
