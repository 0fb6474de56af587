/*
 * Three named sizing modes for a letter; no behaviour is attached here.
 */
package net.dornerex.veiled.client.screen.book.workspace;

enum LetterSizeMode { COMPACT, FITTED, OVERFLOW }
