/*
 * Key that groups Advocate blocks by source actor, nominee and rule id.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.UUID;

record AdvocateBlockKey(UUID source, UUID nominee, String rule) {}
