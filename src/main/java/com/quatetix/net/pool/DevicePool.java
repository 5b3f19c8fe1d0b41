/*
 * Picks a session for each command from a fixed list. selectSession starts each scan one place
 * further on through a shared counter, keeps the connected session with the most free sockets, and
 * otherwise falls back to a disconnected one. closePool closes every session and then releases the
 * TLS context that TLSManagers shares among sockets.
 */
package com.quatetix.net.pool;

import com.quatetix.net.pool.socket.TLSManagers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sessions of all devices, with the choice of a session for a command.
 */
public class DevicePool {

	private final List<DeviceSession> sessions;

	/** Start of the next scan, so equal sessions take turns. */
	private final AtomicInteger next = new AtomicInteger(0);

	public DevicePool(List<DeviceSession> sessions) {
		// Copied and then wrapped, so later changes to the caller's list do not reach the pool and
		// the pool cannot change the list.
		this.sessions = Collections
				.unmodifiableList(new ArrayList<DeviceSession>(sessions));
	}

	/**
	 * Chooses a session not in exclude: a connected one (status 0) with the most free sockets,
	 * equal ones in turn; when none is connected, a disconnected one (status 1), since its
	 * getSocket may succeed before the heartbeat notices. Sessions shut down (2) or logged off
	 * (3) are never chosen.
	 * 
	 * @param exclude
	 *            sessions already tried, may be null
	 * @return the session, or null when there is none
	 */
	public DeviceSession selectSession(Collection<DeviceSession> exclude) {
		int size = sessions.size();
		if (size == 0)
			return null;
		// The mask keeps the index non-negative after the counter wraps: with 3 sessions a count
		// of 7 starts at 1, and Integer.MIN_VALUE masks to 0.
		int start = (next.getAndIncrement() & Integer.MAX_VALUE) % size;
		DeviceSession best = null;
		int bestFree = 0;
		DeviceSession fallback = null;
		for (int i = 0; i < size; i++) {
			DeviceSession session = sessions.get((start + i) % size);
			if (exclude != null && exclude.contains(session))
				continue;
			int status = session.getDeviceStatus();
			if (status == 0) {
				int free = session.getSocketSize();
				// Strictly greater, so among sessions with equal free counts the first one met
				// from start wins, and equal sessions take turns.
				if (best == null || free > bestFree) {
					best = session;
					bestFree = free;
				}
			} else if (status == 1 && fallback == null) {
				fallback = session;
			}
		}
		return best != null ? best : fallback;
	}

	/**
	 * Shuts down every session and drops the shared SSL context. Safe to call twice.
	 */
	public void closePool() {
		for (DeviceSession session : sessions) {
			session.closeSession();
		}
		TLSManagers.releaseSSLContext();
	}
}
