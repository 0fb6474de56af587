/*
 * Flags for whether acoustics, navigation or a match template are required.
 */
package net.dornerex.veiled.map;

public record PublicationRequirements(
        boolean acousticRequired,
        boolean navigationRequired,
        boolean matchTemplateRequired) {
}
