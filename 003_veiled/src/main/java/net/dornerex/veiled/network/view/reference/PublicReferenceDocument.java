/*
 * Keys reference content by room epoch and match, with a non-negative revision and required
 * content.
 */
package net.dornerex.veiled.network.view.reference;

import java.util.Objects;

public record PublicReferenceDocument(ReferenceKey key,long revision,PublicReferenceContent content){
public PublicReferenceDocument{Objects.requireNonNull(key);Objects.requireNonNull(content);
if(revision<0L)throw new IllegalArgumentException("Negative document revision");
// Present settings must share the key's match id, so another match's settings are rejected.
if(content.settings()!=null&&!key.matchId().equals(content.settings().matchId()))
  throw new IllegalArgumentException("Settings scope mismatch");}}
