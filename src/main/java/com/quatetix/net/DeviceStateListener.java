package com.quatetix.net;

/**
 * Told when a device changes state.
 */
public interface DeviceStateListener {

	/**
	 * @param ip
	 *            ip address of the device
	 * @param status
	 *            new status: 0 connected, 1 disconnected, 2 shut down, 3 logged off
	 * @param msg
	 *            "available" or "unavailable"
	 */
	public void changeState(String ip, int status, String msg);
}
