/*
 * Serves a device without pooling connections: getSocket opens and logs in a fresh socket for each
 * request, and releaseSocket closes it. openDevice makes one probe login, then starts a daemon
 * Timer that runs HeartBeatTask every heartbeat seconds after a 5 s delay. Status codes are 0
 * connected, 1 disconnected, 2 closed and 3 logged off, which skips probes. consumeCount tracks
 * sockets handed out but not released, and getSocketSize subtracts it from the pool size.
 * Listeners are told of changes only by the heartbeat.
 */
package com.quatetix.net.pool.spool;

import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.DeviceStateListener;
import com.quatetix.net.NetException;
import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.DeviceSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ShortDeviceSession implements DeviceSession {

	/**
	 * Incremented by getSocket on success, decremented by releaseSocket for each non-null socket.
	 */
	private AtomicInteger consumeCount = new AtomicInteger(0);
	private Timer timer;

	private List<DeviceStateListener> stateListenerList = new ArrayList<DeviceStateListener>();

	private DeviceInfo deviceInfo;
	private DeviceSocketFactory deviceSocketFactory;

	/**
	 * Written by caller threads and by the timer thread through createHSMSocket on every login.
	 */
	private int status;
	/** The status the heartbeat last saw, so a change getSocket makes between runs is still told. */
	private int heartbeatStatus;
	/**
	 * Heartbeat period in milliseconds.
	 */
	private long period;

	public ShortDeviceSession(DeviceInfo deviceInfo,
			DeviceSocketFactory deviceSocketFactory) {
		this.deviceInfo = deviceInfo;
		this.deviceSocketFactory = deviceSocketFactory;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public void openDevice() throws NetException {
		try {
			// the login only checks the device; the socket is not kept
			createHSMSocket().closeSocket();
		} finally {
			heartbeatStatus = status;
			timer = new Timer(true);
			// A heartbeat of 30 gives 30000 ms; a heartbeat of 0 gives period 0, which
			// Timer.schedule rejects.
			period = deviceInfo.getHeartbeat() * 1000;
			// Runs in finally, so the heartbeat starts even when the first probe fails and keeps
			// retrying.
			timer.schedule(new HeartBeatTask(), 5000, period);
		}
	}

	/**
	 * Sets status to 0 or 1 on both this session and deviceInfo; on failure also marks the socket
	 * and throws.
	 */
	private DeviceSocket createHSMSocket() throws NetException {
		DeviceSocket socket = deviceSocketFactory.createDeviceSocket(deviceInfo);
		try {
			socket.login();
			// connected
			status = 0;
			deviceInfo.setStatus(status);
		} catch (SocketException e) {
			// disconnected
			status = 1;
			deviceInfo.setStatus(status);
			socket.setStatus(status);
			throw new NetException(deviceInfo + " can not connect");
		}
		return socket;
	}

	private class HeartBeatTask extends TimerTask {
		@Override
		public void run() {
			// Not status, which createHSMSocket overwrites in the probe and getSocket between runs.
			int oldStatus = heartbeatStatus;
			DeviceSocket socket;
			int newStatus = 0;
			String statusMsg = "available";
			try {
				// status 3: the device is logged off and is not probed
				if (status != 3) {
					socket = createHSMSocket();
					// the probe socket was never counted as consumed
					socket.closeSocket();
				} else {
					newStatus = status;
				}
			} catch (NetException e) {
				newStatus = 1;
				statusMsg = "unavailable";
			}
			// Listeners hear each change once, so 0 to 1 notifies, while further failed probes at
			// 1 do not.
			if (oldStatus != newStatus) {
				heartbeatStatus = newStatus;
				status = newStatus;
				deviceInfo.setStatus(status);
				for (DeviceStateListener stateListener : stateListenerList) {
					stateListener.changeState(deviceInfo.getIp(),
							newStatus, statusMsg);
				}
			}
		}
	}

	@Override
	public void addStateListener(DeviceStateListener stateListener) {
		stateListenerList.add(stateListener);
	}

	@Override
	public DeviceSocket getSocket() {
		// Returns null instead of throwing when login fails, so callers must check for it.
		DeviceSocket socket;
		try {
			socket = createHSMSocket();
		} catch (NetException e) {
			return null;
		}
		consumeCount.incrementAndGet();
		socket.setInusing(true);
		return socket;
	}

	@Override
	public int getDeviceStatus() {
		return status;
	}

	@Override
	public void setDeviceStatus(int status) {
		// Repeating the current value does nothing; no change made here notifies listeners.
		if (this.status == status)
			return;
		this.status = status;
		deviceInfo.setStatus(status);
	}

	@Override
	public void releaseSocket(DeviceSocket socket) {
		if (socket != null) {
			consumeCount.decrementAndGet();
			socket.setInusing(false);
			socket.closeSocket();
		}
	}

	@Override
	public int getSocketSize() {
		// A pool size of 10 with 3 sockets out gives 7; getSocket checks no limit, so the result
		// can go negative.
		return deviceInfo.getPoolSize() - consumeCount.get();
	}

	@Override
	public void closeSession() {
		// shut down
		status = 2;
		deviceInfo.setStatus(status);
		if (timer != null) {
			timer.cancel();
		}
	}

}
