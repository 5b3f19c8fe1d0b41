/*
 * Runs one request/response exchange over a DevicePool. It asks the pool for a session, takes that
 * session's socket, exchanges the frame and always returns the socket to its session. Up to two
 * SocketException failures are allowed before giving up. A session with no socket does not count
 * toward that limit but is still added to the list of tried sessions.
 */
package com.quatetix.net;

import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DevicePool;
import com.quatetix.net.pool.DeviceSession;
import com.quatetix.net.pool.DeviceSocket;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one request to a device of the pool and decodes its reply.
 */
public class NetCommunication {

	/**
	 * Sends the request on a socket of the chosen session and decodes the reply into response.
	 * A device whose socket cannot be had is skipped; after a send or receive failure the request
	 * is sent once more on another device. A non-zero response code is not an error here.
	 * 
	 * @throws NetException
	 *             when no device is available or both attempts failed
	 */
	public static void socketCommunication(DevicePool pool, IRequest request,
			IResponse response) throws NetException {
		Logger logger = ConsoleLogger.getLogger();
		// Checked before anything is logged, so a missing pool fails at once.
		if (pool == null) {
			throw new NetException("device pool is not initialized");
		}
		if (logger.isLoggable(Level.FINE)) {
			request.recordLog(logger);
		}
		// Handed to selectSession on every pass; the loop also ends when it returns null.
		List<DeviceSession> tried = new ArrayList<DeviceSession>();
		NetException lastError = null;
		int failures = 0;
		// Example: devices A and B both throw SocketException, failures reaches 2, and the call
		// throws with B's message.
		while (failures < 2) {
			DeviceSession session = pool.selectSession(tried);
			if (session == null)
				break;
			tried.add(session);
			DeviceSocket socket = session.getSocket();
			if (socket == null) {
				// the session has marked itself disconnected
				lastError = new NetException(session.getDeviceInfo()
						+ " can not connect");
				continue;
			}
			try {
				socket.sendAndReceive(request, response);
				// A mismatched task number is only logged; the response is still kept and the call
				// returns normally.
				if (response.getTaskSN() != request.getTaskSN()
						&& logger.isLoggable(Level.WARNING)) {
					logger.warning(session.getDeviceInfo() + " replied task "
							+ response.getTaskSN() + " to task " + request.getTaskSN());
				}
				if (logger.isLoggable(Level.FINE)) {
					response.recordLog(logger);
				}
				return;
			} catch (SocketException e) {
				// The failed socket is marked status 1 before the finally block hands it back.
				socket.setStatus(1);
				failures++;
				lastError = e;
				logger.log(Level.WARNING, e.getMessage());
			} finally {
				session.releaseSocket(socket);
			}
		}
		// lastError is null only when no session was selected at all.
		if (lastError == null) {
			throw new NetException("no device available");
		}
		throw new NetException("no device available: " + lastError.getMessage(),
				lastError);
	}
}
