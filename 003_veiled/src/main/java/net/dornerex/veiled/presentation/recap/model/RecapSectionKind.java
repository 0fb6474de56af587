/*
 * Kinds of section a recap is divided into.
 */
package net.dornerex.veiled.presentation.recap.model;

public enum RecapSectionKind {
    STARTING,
    NIGHT,
    MORNING,
    FREE_DAY,
    MEETING,
    RETURN_HOME,
    MATCH_END
}
