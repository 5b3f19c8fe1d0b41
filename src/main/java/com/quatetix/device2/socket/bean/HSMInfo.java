/*
 * Holds one HSM endpoint: name, IP, port and connect password, set once in the constructor.
 * toString shows only IP and port, so printing the object leaves the password out.
 */
package com.quatetix.device2.socket.bean;

public class HSMInfo {
	private String name;

	private String ip;

	private int port;

	private String connectPwd;

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getConnectPwd() {
		return connectPwd;
	}

	public HSMInfo(String name, String ip, int port, String connectPwd) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.connectPwd = connectPwd;
	}

	public String toString() {
		return "IP:" + this.ip + " Port:" + this.port;
	}
}
