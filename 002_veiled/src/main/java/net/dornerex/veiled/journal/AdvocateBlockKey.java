/*
 * Identifies an Advocate block series by its source, nominee and rule.
 */
package net.dornerex.veiled.journal;

import java.util.UUID;

record AdvocateBlockKey(UUID source, UUID nominee, String rule) {
}
