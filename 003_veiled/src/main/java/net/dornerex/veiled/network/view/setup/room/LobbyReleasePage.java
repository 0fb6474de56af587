/*
 * One page of the release inventory for a given generation, holding at most PAGE_SIZE rows and an
 * optional unresolved retirement id. Each row either names a release identity or is an empty
 * placeholder with every field zeroed.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Paged administrative release inventory for one lobby installation. */
public record LobbyReleasePage(long generation,int page,int pageCount,
    boolean complete,List<LobbyReleasePage.Row>rows,Optional<UUID>unresolvedRetirement){
public static final int PAGE_SIZE=25;
public LobbyReleasePage{rows=List.copyOf(rows);Objects.requireNonNull(unresolvedRetirement);
// Pages are numbered from one and cannot exceed pageCount; e.g. page 3 of 2, or 26 rows, is
// rejected.
if(generation<0L||page<1||pageCount<page||rows.size()>PAGE_SIZE)
  throw new IllegalArgumentException("Invalid lobby release page");}

public record Identity(String releaseId,String digest){
public Identity{
// The digest must be exactly 64 lowercase hex characters.
if(!releaseId.matches("[a-z0-9][a-z0-9._-]*")||releaseId.length()>255
    ||!digest.matches("[a-f0-9]{64}"))
  throw new IllegalArgumentException("Invalid lobby release identity");}}

public record Row(Optional<Identity>identity,String templateId,long metadataRevision,
    long artifactRevision,boolean selected,boolean installed,
    boolean ready,boolean stable,boolean canSelect,boolean canRetire,
    Optional<UUID>incident){
public Row{Objects.requireNonNull(identity);Objects.requireNonNull(incident);
// A row with an identity needs a nonblank template and revisions of at least 1. A row without one
// needs an empty template, zero revisions and every flag false.
if(templateId.length()>255||identity.isPresent()
    &&(templateId.isBlank()||metadataRevision<1L||artifactRevision<1L)
    ||identity.isEmpty()
    &&(!templateId.isEmpty()||metadataRevision!=0L||artifactRevision!=0L
      ||selected||installed||ready||stable||canSelect||canRetire))
  throw new IllegalArgumentException("Invalid lobby release row");}}}
