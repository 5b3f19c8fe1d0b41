package com.quatetix.net;

import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.DeviceSocket;

/**
 * Creates the (not yet connected) socket for a device; the session calls login() on it.
 */
public interface DeviceSocketFactory {

	/**
	 * @param deviceInfo
	 *            the device to connect to
	 * @return a new socket, not yet logged in
	 */
	public DeviceSocket createDeviceSocket(DeviceInfo deviceInfo);
}
