/*
 * Runs one device connection. login builds the login frames, connects through createSocket,
 * exchanges them with sendAndReceive and sets status 0 only on a successful reply. login and
 * sendAndReceive synchronize on the object, so exchanges never overlap. closeSocket does not take
 * that monitor and uses a separate lock around the socket and streams, so another thread can close
 * a connection that is blocked in a read. I/O and reply failures end as a SocketException with
 * status 1.
 */
package com.quatetix.net.pool.socket;

import com.quatetix.net.NetException;
import com.quatetix.net.SocketException;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import com.quatetix.net.pool.DeviceSocket;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A connection to a device over TCP, or TLS when DeviceInfo.isSsl(). Subclasses supply the login
 * and heartbeat frames. Status values: 0 logged in, 1 disconnected.
 */
public abstract class DeviceSocketBasic implements DeviceSocket {

	/**
	 * Read once when the object is made, so a later ConsoleLogger.setLogger does not reach sockets
	 * that already exist.
	 */
	protected Logger logger = ConsoleLogger.getLogger();

	private final DeviceInfo deviceInfo;

	/** Guards socket, in and out, so closeSocket can run while another thread reads. */
	private final Object lock = new Object();
	/**
	 * All three are null while not connected; sendAndReceive treats a null stream as not
	 * connected.
	 */
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/**
	 * Starts at 1. Volatile because closeSocket and setStatus write it without holding the
	 * object's monitor.
	 */
	private volatile int status = 1;
	private volatile boolean inusing = false;

	public DeviceSocketBasic(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public abstract IRequest createLoginRequest(DeviceInfo deviceInfo);

	public abstract IResponse createLoginResponse(DeviceInfo deviceInfo);

	public abstract IRequest createHeartBeatRequest(DeviceInfo deviceInfo);

	public abstract IResponse createHeartBeatResponse(DeviceInfo deviceInfo);

	@Override
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public synchronized void login() throws SocketException {
		// Drops any earlier connection first, so a second login replaces that connection rather
		// than leaving it open.
		closeSocket();
		IRequest request;
		IResponse response;
		try {
			// Built before connecting, so a bad password does not open a connection.
			request = createLoginRequest(deviceInfo);
			response = createLoginResponse(deviceInfo);
		} catch (RuntimeException e) {
			// Only runtime failures of the create methods are caught here; they are logged and
			// rethrown as the checked SocketException that callers already handle.
			logger.log(Level.SEVERE, deviceInfo + " can not build the login request: "
					+ e, e);
			throw new SocketException(deviceInfo
					+ " can not build the login request: " + e, e);
		}

		// On failure, connect has already closed its half-made socket and thrown, so nothing is
		// left to clean up here.
		connect();

		try {
			sendAndReceive(request, response);
		} catch (SocketException e) {
			closeSocket();
			logger.log(Level.WARNING, deviceInfo + " login failed: " + e.getMessage());
			throw new SocketException(deviceInfo + " login failed: "
					+ e.getMessage(), e);
		}
		// A reply arrived but did not report success, so the connection is closed and status set
		// to 1 before the throw.
		if (!response.isSuccess()) {
			closeSocket();
			String errInfo = deviceInfo + " login refused: "
					+ response.getErrorInfo();
			logger.log(Level.SEVERE, errInfo);
			throw new SocketException(errInfo);
		}
		status = 0;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(deviceInfo + " logged in");
		}
	}

	/**
	 * Opens the connection: timeouts are in seconds, e.g. connectTimeout 5 gives a 5000 ms connect
	 * limit and serviceTimeout 30 lets each read wait at most 30000 ms.
	 */
	private void connect() throws SocketException {
		// Declared outside the try so every catch can close a socket that was made but not
		// finished.
		Socket newSocket = null;
		try {
			newSocket = createSocket();
			newSocket.setTcpNoDelay(true);
			newSocket.setKeepAlive(true);
			// A timeout of 0 seconds gives 0 ms, which both connect and setSoTimeout take as no
			// limit.
			newSocket.connect(new InetSocketAddress(deviceInfo.getIp(),
					deviceInfo.getPort()), deviceInfo.getConnectTimeout() * 1000);
			newSocket.setSoTimeout(deviceInfo.getServiceTimeout() * 1000);
			if (newSocket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) newSocket;
				// The explicit handshake makes TLS failures show here, inside connect's catches,
				// instead of on the first write.
				sslSocket.startHandshake();
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(deviceInfo + " uses "
							+ sslSocket.getSession().getProtocol() + " "
							+ sslSocket.getSession().getCipherSuite());
				}
			}
			InputStream newIn = new BufferedInputStream(newSocket.getInputStream());
			OutputStream newOut = newSocket.getOutputStream();
			// The fields are set only once the connection is ready, so other threads never see a
			// half-built one.
			synchronized (lock) {
				socket = newSocket;
				in = newIn;
				out = newOut;
			}
		} catch (NetException e) {
			// Not logged again here, because createSocket has already logged the context failure.
			close(newSocket);
			throw new SocketException(deviceInfo + " can not create socket: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			close(newSocket);
			logger.log(Level.WARNING, deviceInfo + " can not connect: " + e);
			throw new SocketException(deviceInfo + " can not connect: " + e, e);
		} catch (RuntimeException e) {
			// For example, a port outside 0 to 65535 makes InetSocketAddress throw
			// IllegalArgumentException; an invalid cipher filter regex also ends up here.
			close(newSocket);
			logger.log(Level.SEVERE, deviceInfo + " can not connect: " + e, e);
			throw new SocketException(deviceInfo + " can not connect: " + e, e);
		}
	}

	/**
	 * A plain socket, or for TLS one from the shared context of TLSManagers with only the
	 * configured protocol enabled and the cipher suite filters applied.
	 */
	protected Socket createSocket() throws NetException, IOException {
		if (!deviceInfo.isSsl()) {
			return new Socket();
		}
		SSLSocket sslSocket;
		try {
			SSLContext context = TLSManagers.getSSLContext(
					deviceInfo.getJsseProvider(), deviceInfo.getJceProvider(),
					deviceInfo.getKeyManagerType(),
					deviceInfo.getTrustManagerType(), deviceInfo.getProtocol(),
					deviceInfo.getKeyStoreType(), deviceInfo.getKeyStore(),
					deviceInfo.getKeyStorePassword(),
					deviceInfo.getTrustKeyStoreType(),
					deviceInfo.getTrustKeyStore(),
					deviceInfo.getTrustKeyStorePassword(),
					deviceInfo.getEncryptKeyStoreType(),
					deviceInfo.getEncryptKeyStore(),
					deviceInfo.getEncryptKeyStorePassword());
			sslSocket = (SSLSocket) context.getSocketFactory().createSocket();
		} catch (NetException e) {
			// drops the key or trust managers a failed build may have cached, so the next call
			// builds all of them again
			TLSManagers.releaseSSLContext();
			logger.log(Level.SEVERE, "Create SSL context error: " + e.getMessage(), e);
			throw e;
		}

		String protocol = deviceInfo.getProtocol();
		// Generic names such as "TLS" are not socket protocols; they keep the defaults.
		if (protocol != null
				&& Arrays.asList(sslSocket.getSupportedProtocols()).contains(protocol)) {
			// For example, protocol "TLSv1.2", if the socket supports it, becomes the only enabled
			// protocol.
			sslSocket.setEnabledProtocols(new String[] { protocol });
		}

		// Filters are regular expressions that must match the whole suite name, e.g. ".*_GCM_.*".
		// The include filter narrows the supported suites, the exclude filter then removes
		// matches. When filtering leaves nothing, or no filter is set, the defaults are kept.
		String include = deviceInfo.getIncludeCipherSuiteFilter();
		String exclude = deviceInfo.getExcludeCipherSuiteFilter();
		String[] cipherSuites = sslSocket.getSupportedCipherSuites();
		List<String> enableCipherSuiteList = new ArrayList<String>();
		// For example, supported suites A_GCM_SHA256, B_CBC_SHA and C_GCM_SHA384 with include
		// ".*_GCM_.*" leave A and C; exclude ".*SHA384" then leaves A, which becomes the only
		// enabled suite.
		if (include != null && !include.equals("")) {
			for (String cipherSuite : cipherSuites)
				if (Pattern.matches(include, cipherSuite))
					enableCipherSuiteList.add(cipherSuite);
			cipherSuites = enableCipherSuiteList.toArray(new String[0]);
		}
		// With no include filter, the exclude filter runs over all supported suites, so the result
		// can enable suites that are supported but not on by default.
		if (exclude != null && !exclude.equals("")) {
			enableCipherSuiteList.clear();
			for (String cipherSuite : cipherSuites)
				if (!Pattern.matches(exclude, cipherSuite))
					enableCipherSuiteList.add(cipherSuite);
		}
		if (!enableCipherSuiteList.isEmpty())
			sslSocket.setEnabledCipherSuites(enableCipherSuiteList
					.toArray(new String[0]));
		return sslSocket;
	}

	@Override
	public synchronized void sendAndReceive(IRequest request,
			IResponse response) throws SocketException {
		InputStream input;
		OutputStream output;
		// Only the stream references are taken under the lock and the I/O runs outside it, so
		// closeSocket can close the socket and make a blocked read fail.
		synchronized (lock) {
			input = in;
			output = out;
		}
		if (input == null || output == null) {
			throw new SocketException(deviceInfo + " socket is not connected");
		}
		request.encode();
		byte[] msg = request.getRequestMsg();
		// Thrown before anything is written, so the stream stays in step with the device.
		if (msg == null) {
			throw new IllegalArgumentException("request message is null");
		}
		try {
			output.write(msg);
			output.flush();
			response.decode(input);
		} catch (IOException e) {
			// Marks the socket disconnected but leaves it open; the next login closes it before
			// connecting again.
			status = 1;
			throw new SocketException(deviceInfo + " send or receive failed: "
					+ e.getMessage(), e);
		} catch (RuntimeException e) {
			// a reply that does not parse, e.g. a negative length
			status = 1;
			throw new SocketException(deviceInfo + " bad reply: " + e, e);
		}
	}

	@Override
	public void closeSocket() {
		Socket oldSocket;
		// The fields are cleared under the lock before the close, so a sendAndReceive that starts
		// afterwards finds no streams and throws not connected.
		synchronized (lock) {
			oldSocket = socket;
			socket = null;
			in = null;
			out = null;
		}
		status = 1;
		close(oldSocket);
	}

	private void close(Socket oldSocket) {
		// Null when never connected or already closed, so repeated closeSocket calls do nothing
		// more.
		if (oldSocket == null)
			return;
		try {
			// also closes its streams
			oldSocket.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, deviceInfo + " close: " + e.getMessage());
		}
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void setInusing(boolean inusing) {
		this.inusing = inusing;
	}

	@Override
	public String toString() {
		return deviceInfo.toString();
	}
}
