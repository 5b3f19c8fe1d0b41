/*
 * Implementations receive the server address, a numeric flag and a text message for each change.
 */
package com.quatetix.device2.socket;

/**
 * Told when a server of the pool becomes available or unavailable.
 */
public interface HSMStateListener {
	void changeState(String ip, int flag, String msg);
}
