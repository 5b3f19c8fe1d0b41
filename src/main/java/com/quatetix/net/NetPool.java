/*
 * Builds the DevicePool at start-up. Each configured device gets a ShortDeviceSession with a
 * listener that logs its state changes, and openDevice is tried once on each. Sessions that fail
 * to open are kept, so the pool holds every configured device. If none opens, every session is
 * closed and the TLS context is released before the constructor throws, so no pool is made.
 */
package com.quatetix.net;

import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DevicePool;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.socket.TLSManagers;
import com.quatetix.net.pool.spool.ShortDeviceSession;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a session to every device and keeps them in a DevicePool.
 */
public class NetPool {

	private final DevicePool devicePool;

	/**
	 * Opens one ShortDeviceSession per non-null entry (the list may hold nulls, e.g. at index 0
	 * and in unused slots). A device that cannot be logged in to stays in the pool as
	 * disconnected and its heartbeat keeps probing it.
	 * 
	 * @param shortConnection
	 *            only short connections (a new connection per command) exist, so both values
	 *            give ShortDeviceSession
	 * @param deviceInfos
	 *            the devices
	 * @param deviceSocketFactory
	 *            creates the sockets
	 * @throws NetException
	 *             when no device could be logged in to; all sessions are closed first
	 */
	public NetPool(boolean shortConnection, List<DeviceInfo> deviceInfos,
			DeviceSocketFactory deviceSocketFactory) throws NetException {
		final Logger logger = ConsoleLogger.getLogger();
		List<DeviceSession> sessions = new ArrayList<DeviceSession>();
		int opened = 0;
		NetException lastError = null;
		if (deviceInfos != null) {
			for (DeviceInfo deviceInfo : deviceInfos) {
				if (deviceInfo == null)
					continue;
				DeviceSession session = new ShortDeviceSession(deviceInfo,
						deviceSocketFactory);
				session.addStateListener(new DeviceStateListener() {
					@Override
					public void changeState(String ip, int status, String msg) {
						// Status 0 is logged at INFO, any other status at WARNING.
						ConsoleLogger.getLogger().log(
								status == 0 ? Level.INFO : Level.WARNING,
								"device " + ip + " is " + msg);
					}
				});
				// Added before openDevice, so a session that fails to open is still closed if
				// every device fails.
				sessions.add(session);
				try {
					session.openDevice();
					// Example: three devices where two fail gives opened 1, and the pool is built
					// with all three sessions.
					opened++;
				} catch (NetException e) {
					lastError = e;
					logger.log(Level.WARNING, e.getMessage());
				}
			}
		}
		if (opened == 0) {
			for (DeviceSession session : sessions) {
				session.closeSession();
			}
			TLSManagers.releaseSSLContext();
			// Only reached when the list was null or held nothing but nulls.
			if (sessions.isEmpty())
				throw new NetException("no device is configured");
			throw new NetException("no device can be connected: "
					+ (lastError == null ? "" : lastError.getMessage()), lastError);
		}
		devicePool = new DevicePool(sessions);
	}

	public DevicePool getDevicePool() {
		return devicePool;
	}
}
