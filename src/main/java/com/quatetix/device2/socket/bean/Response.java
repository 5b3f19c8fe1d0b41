/*
 * Splits a complete reply into header and body. The body is the totalLength minus 12 bytes after
 * the header, so recvData must hold at least totalLength bytes, and getData hands out a copy.
 */
package com.quatetix.device2.socket.bean;

public class Response extends RespHeader {
  private byte[] header = new byte[12];
  private byte[] data;

  public Response(byte[] recvData) {
    super(recvData);

    System.arraycopy(recvData, 0, this.header, 0, 12);

    int nDataLength = getTotalLength() - 12;

    this.data = new byte[nDataLength];
    System.arraycopy(recvData, 12, this.data, 0, this.data.length);
  }

  public byte[] getData() {
    return this.data.clone();
  }
}
