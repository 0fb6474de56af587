/*
 * Queue entry pairing a node id with its tentative path cost.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

record Candidate(int id, double cost) {
}
