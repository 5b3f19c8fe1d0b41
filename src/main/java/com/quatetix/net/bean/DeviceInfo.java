/*
 * Holds one device's connection settings and its live status. Address, password, timeouts and
 * heartbeat are fixed by the constructor, while pool size, status and the TLS settings are set
 * afterwards. The public constructors differ only in whether a device number is given, and both go
 * through the private one. status is volatile, so a value set by one thread is seen by others
 * calling getStatus without locking.
 */
package com.quatetix.net.bean;

/**
 * One device (server appliance): address, login password, timeouts in seconds, pool size,
 * status and, for TLS, the arguments of TLSManagers.getSSLContext.
 * Status values: 0 connected, 1 disconnected, 2 shut down, 3 logged off.
 */
public class DeviceInfo {

	/** Used when a heartbeat of 0 or less is given, since the heartbeat timer needs a period. */
	public static final int DEFAULT_HEARTBEAT = 30;

	public static final int DEFAULT_POOL_SIZE = 10;

	/**
	 * Boxed so a device built without a number holds null.
	 */
	private Integer index;
	private String ip;
	/**
	 * Boxed from the int argument, so it is never null when built through these constructors.
	 */
	private Integer port;
	private String passwd;
	/** seconds */
	private int connectTimeout;
	/** seconds */
	private int serviceTimeout;
	/** seconds */
	private int heartbeat;
	/**
	 * Stays 10 unless setPoolSize is called; no range is checked.
	 */
	private int poolSize = DEFAULT_POOL_SIZE;
	/**
	 * Starts at 1, disconnected, so a device counts as unavailable until setStatus(0) is called.
	 */
	private volatile int status = 1;

	private boolean ssl = false;
	/**
	 * This and every other TLS string below start as null until their setters are called.
	 */
	private String jceProvider;
	private String jsseProvider;
	private String keyManagerType;
	private String trustManagerType;
	private String protocol;
	private String keyStore;
	private String keyStorePassword;
	private String keyStoreType;
	private String trustKeyStore;
	private String trustKeyStorePassword;
	private String trustKeyStoreType;
	private String encryptKeyStore;
	private String encryptKeyStorePassword;
	private String encryptKeyStoreType;
	private String includeCipherSuiteFilter;
	private String excludeCipherSuiteFilter;

	public DeviceInfo(String ip, int port, String passwd, int connectTimeout,
			int serviceTimeout, int heartbeat) {
		// Leaves index null.
		this(null, ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
	}

	public DeviceInfo(int index, String ip, int port, String passwd,
			int connectTimeout, int serviceTimeout, int heartbeat) {
		// Boxes the number so the private constructor can take null from the other overload.
		this(Integer.valueOf(index), ip, port, passwd, connectTimeout,
				serviceTimeout, heartbeat);
	}

	private DeviceInfo(Integer index, String ip, int port, String passwd,
			int connectTimeout, int serviceTimeout, int heartbeat) {
		this.index = index;
		this.ip = ip;
		this.port = port;
		this.passwd = passwd;
		this.connectTimeout = connectTimeout;
		this.serviceTimeout = serviceTimeout;
		// Example: a heartbeat of 0 or -5 becomes 30, while 15 stays 15; connectTimeout and
		// serviceTimeout are stored without any check.
		this.heartbeat = heartbeat > 0 ? heartbeat : DEFAULT_HEARTBEAT;
	}

	/**
	 * @return the 1-based device number, or null when built without one
	 */
	public Integer getIndex() {
		return index;
	}

	public String getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public String getPasswd() {
		return passwd;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getServiceTimeout() {
		return serviceTimeout;
	}

	public int getHeartbeat() {
		return heartbeat;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		// Any value is accepted, including 0 or negative.
		this.poolSize = poolSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// Volatile write, seen at once by threads reading getStatus.
		this.status = status;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public String getJceProvider() {
		return jceProvider;
	}

	public void setJceProvider(String jceProvider) {
		this.jceProvider = jceProvider;
	}

	public String getJsseProvider() {
		return jsseProvider;
	}

	public void setJsseProvider(String jsseProvider) {
		this.jsseProvider = jsseProvider;
	}

	public String getKeyManagerType() {
		return keyManagerType;
	}

	public void setKeyManagerType(String keyManagerType) {
		this.keyManagerType = keyManagerType;
	}

	public String getTrustManagerType() {
		return trustManagerType;
	}

	public void setTrustManagerType(String trustManagerType) {
		this.trustManagerType = trustManagerType;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getTrustKeyStore() {
		return trustKeyStore;
	}

	public void setTrustKeyStore(String trustKeyStore) {
		this.trustKeyStore = trustKeyStore;
	}

	public String getTrustKeyStorePassword() {
		return trustKeyStorePassword;
	}

	public String getTrustKeyStoreType() {
		return trustKeyStoreType;
	}

	public void setTrustKeyStoreType(String trustKeyStoreType) {
		this.trustKeyStoreType = trustKeyStoreType;
	}

	public String getEncryptKeyStore() {
		return encryptKeyStore;
	}

	public String getEncryptKeyStorePassword() {
		return encryptKeyStorePassword;
	}

	public String getEncryptKeyStoreType() {
		return encryptKeyStoreType;
	}

	public String getIncludeCipherSuiteFilter() {
		return includeCipherSuiteFilter;
	}

	public void setIncludeCipherSuiteFilter(String includeCipherSuiteFilter) {
		this.includeCipherSuiteFilter = includeCipherSuiteFilter;
	}

	public String getExcludeCipherSuiteFilter() {
		return excludeCipherSuiteFilter;
	}

	public void setExcludeCipherSuiteFilter(String excludeCipherSuiteFilter) {
		this.excludeCipherSuiteFilter = excludeCipherSuiteFilter;
	}

	@Override
	public String toString() {
		// Shows only address and port, which is how a device appears in messages such as
		// NetCommunication's can not connect.
		return "IP:" + ip + " Port:" + port;
	}
}
