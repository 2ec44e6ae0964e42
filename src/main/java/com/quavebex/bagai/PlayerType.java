package com.quavebex.bagai;

/**
 * How tracks are played. STREAM plays them through AudioService.
 */
public enum PlayerType {
	STREAM
}
