/*
 * Parses a reply header from the first 12 bytes of a buffer: total length at offset 0, task serial
 * at 4 and error code at 8. The buffer must hold at least 12 bytes, which is the fixed value
 * size() reports; error text comes from SwError.
 */
package com.quatetix.device2.socket.bean;

import com.quatetix.device2.bean.SwError;
import com.quatetix.swsvs.util.Bytes;

public class RespHeader {
	protected int nTotalLength;
	protected int nTaskSN;
	protected int nErrorCode;

	public RespHeader(byte[] header) {
		this.nTotalLength = Bytes.bytes2int(header);
		this.nTaskSN = Bytes.bytes2int(header, 4);
		this.nErrorCode = Bytes.bytes2int(header, 8);
	}

	public int getTotalLength() {
		return this.nTotalLength;
	}

	public int getTaskSN() {
		return this.nTaskSN;
	}

	public int getErrorCode() {
		return this.nErrorCode;
	}

	public int size() {
		return 12;
	}

	public String getErrorInfo() {
		return SwError.toErrorInfo(this.nErrorCode);
	}
}
