/*
 * Presence text pair and image key; publish uses equality to skip resends.
 */
package net.dornerex.veiled.client.discord;

record PresenceSnapshot(String details, String state, String imageKey) {}
