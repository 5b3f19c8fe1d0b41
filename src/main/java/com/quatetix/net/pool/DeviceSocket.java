/*
 * One connection that a session lends out: login opens it and must succeed before sendAndReceive
 * exchanges one request and reply, and closeSocket ends it; DeviceSocketBasic implements it over
 * TCP or TLS.
 */
package com.quatetix.net.pool;

import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

/**
 * One connection to a device. Status values: 0 logged in, 1 disconnected.
 */
public interface DeviceSocket {

	public DeviceInfo getDeviceInfo();

	/**
	 * Closes any old connection, connects and sends the login frame.
	 * 
	 * @throws SocketException
	 *             when connecting fails or the device refuses the login
	 */
	public void login() throws SocketException;

	/**
	 * Encodes the request, writes it and decodes the reply into response. A non-zero response
	 * code is not an error here.
	 * 
	 * @throws SocketException
	 *             when the socket is not connected or the exchange fails
	 */
	public void sendAndReceive(IRequest request, IResponse response)
			throws SocketException;

	/**
	 * Closes the connection; safe to call more than once.
	 */
	public void closeSocket();

	/**
	 * DeviceSocketBasic also sets this itself: 0 after a login, and 1 when an exchange fails or
	 * the socket closes.
	 */
	public void setStatus(int status);

	public void setInusing(boolean inusing);
}
