/*
 * Encodes the 12-byte header sent before each command: total length, task serial number and
 * command code, each written through Bytes.int2bytes. Every new header takes the next value of a
 * static counter shared by all instances, so serial numbers differ within the JVM until the int
 * wraps.
 */
package com.quatetix.device2.socket.bean;

import com.quatetix.device2.bean.GlobalData;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.swsvs.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class ReqHeader {
  private Logger logger = GlobalData.log;
  protected int nTotalLength;
  protected int nTaskSN;
  protected int nCommand;
  private static AtomicInteger count = new AtomicInteger(1);

  public ReqHeader(int nTotalLength, int nCommand) {
    this.nTotalLength = nTotalLength;
    this.nCommand = nCommand;
    // The counter starts at 1 and incrementAndGet runs before use, so the first request gets
    // serial 2.
    this.nTaskSN = count.incrementAndGet();
  }
  
  public int getTotalLength(){
      return this.nTotalLength;
  }
  
  public int getnTaskSN(){
      return this.nTaskSN;
  }
  
  public byte[] encode(){
      ByteArrayOutputStream out =new ByteArrayOutputStream();
      try {
		out.write(Bytes.int2bytes(nTotalLength));
		out.write(Bytes.int2bytes(nTaskSN));
		out.write(Bytes.int2bytes(nCommand));
	} catch (Exception e) {
		logger.log(Level.WARNING,"ReqHeader encode error: "+e.getMessage(),e);
	}
      return out.toByteArray();
  }
  
}
