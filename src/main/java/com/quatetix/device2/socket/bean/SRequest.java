/*
 * Adapts a Request to the IRequest interface by reading its header fields directly from within the
 * package. encode does nothing because getRequestMsg encodes the wrapped request on every call.
 * The serial number is fixed at construction, so repeated encodings match, and recordLog writes
 * the header at FINE with the command in hex.
 */
package com.quatetix.device2.socket.bean;

import java.util.logging.Logger;
import com.quatetix.net.request.IRequest;

public class SRequest implements IRequest {
  Request request;

  public SRequest(Request request) {
    this.request = request;
  }

  public int getTotalLength() {
    return this.request.nTotalLength;
  }

  public int getTaskSN() {
    return this.request.nTaskSN;
  }

  public int getCommand() {
    return this.request.nCommand;
  }

  public void encode() {
  }

  public void recordLog(Logger logger) {
    logger.fine("=> nTotalLength=" + this.request.nTotalLength);
    logger.fine("=> nTaskSN=" + this.request.nTaskSN);
    logger.fine("=> nCommand=" + Integer.toHexString(this.request.nCommand));
  }

  public byte[] getRequestMsg() {
    return this.request.encode();
  }
}
