/*
 * Adds an optional parameter block after the 12-byte header, and the header's total length becomes
 * 12 plus the parameter size. The forSync flag is only stored here for callers to read.
 */
package com.quatetix.device2.socket.bean;

import java.io.ByteArrayOutputStream;

public class Request extends ReqHeader {
  private byte[] reqParams;
  private boolean forSync;

  public boolean forSync() {
    return this.forSync;
  }

  public void setForSync(boolean forSync) {
    this.forSync = forSync;
  }

  
  public Request(int nCommand, byte[] reqParams) {
    // Null params count as zero bytes, so Request(cmd) announces a total length of 12 and encode
    // sends the header alone. The clone keeps later changes to the caller's array out of the
    // message.
    super(12 + (reqParams == null ? 0 : reqParams.length), nCommand);
    this.reqParams = (reqParams == null ? null : reqParams.clone());
    this.forSync = false;
  }

  public Request(int nCommand) {
    this(nCommand, null);
  }
  
  public byte[] encode(){
      if(reqParams == null){
          return super.encode();
      }else{
          ByteArrayOutputStream out =new ByteArrayOutputStream();
          try {
              out.write(super.encode());
              out.write(reqParams);
          }
          catch (Exception e) {
              e.printStackTrace();
          }
          return out.toByteArray();
      }
  }
}
