/*
 * Identifies a published acoustic geometry by template id and revision number.
 */
package net.dornerex.veiled.acoustic;

public record PublishedAcousticKey(String templateId, long revision) { }
