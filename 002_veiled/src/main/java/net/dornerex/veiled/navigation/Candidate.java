/*
 * Pairs a graph node id with its accumulated path cost for queue ordering.
 */
package net.dornerex.veiled.navigation;

record Candidate(int id, double cost) {
}
