/*
 * Lists the kinds of player; STREAM is the only one.
 */
package com.ralvitro.india;

public enum PlayerType {
	STREAM
}
