/*
 * Pairs a template id with a revision as one value.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

public record PublishedAcousticKey(String templateId, long revision) {}
