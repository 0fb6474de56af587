/*
 * Tags what a world is used for: match, editing or preview.
 */
package net.dornerex.veiled.world;

public enum WorldPurpose { MATCH, EDIT, PREVIEW }
