/*
 * Declares what DevicePool needs from one device's set of connections: opening it, lending and
 * taking back DeviceSocket objects, reporting its status and free count, and closing it.
 */
package com.quatetix.net.pool;

import com.quatetix.net.DeviceStateListener;
import com.quatetix.net.NetException;
import com.quatetix.net.bean.DeviceInfo;

/**
 * The connections to one device. Status values: 0 connected, 1 disconnected, 2 shut down, 3
 * logged off.
 */
public interface DeviceSession {

	public DeviceInfo getDeviceInfo();

	/**
	 * Connects to the device and starts watching it.
	 * 
	 * @throws NetException
	 *             when the device cannot be logged in to
	 */
	public void openDevice() throws NetException;

	public void addStateListener(DeviceStateListener stateListener);

	/**
	 * @return a logged-in socket, or null when none can be had; give it back with releaseSocket
	 */
	public DeviceSocket getSocket();

	/**
	 * selectSession prefers 0, falls back to 1 and skips every other value.
	 */
	public int getDeviceStatus();

	/**
	 * DevicePool reads the status on every selection, so a change takes effect at the next
	 * selectSession.
	 */
	public void setDeviceStatus(int status);

	/**
	 * Gives back a socket from getSocket; null is ignored.
	 */
	public void releaseSocket(DeviceSocket socket);

	/**
	 * @return free sockets: pool size minus sockets handed out and not yet released
	 */
	public int getSocketSize();

	/**
	 * Shuts the session down (status 2) and stops watching the device.
	 */
	public void closeSession();
}
