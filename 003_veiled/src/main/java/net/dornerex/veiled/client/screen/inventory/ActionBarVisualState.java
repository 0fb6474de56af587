/*
 * Display states of an action-bar entry, which ActionStateText turns into markers and labels.
 */
package net.dornerex.veiled.client.screen.inventory;

enum ActionBarVisualState {
	AVAILABLE,
	UNRESOLVED,
	SELECTED,
	PASSED,
	BLOCKING_PROMPT
}
