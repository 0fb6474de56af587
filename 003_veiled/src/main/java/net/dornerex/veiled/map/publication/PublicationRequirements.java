/*
 * Three flags stating which artifacts a publication must include.
 */
package net.dornerex.veiled.map.publication;

public record PublicationRequirements(
        boolean acousticRequired,
        boolean navigationRequired,
        boolean matchTemplateRequired) {
}
