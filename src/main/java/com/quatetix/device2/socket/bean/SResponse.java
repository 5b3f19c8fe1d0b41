/*
 * Reads one reply from a socket stream and keeps its raw bytes for getResponse. decode first reads
 * the fixed 12-byte header and takes the total length from it. It then reads the rest of the
 * message in chunks until that many bytes have arrived. The fields are stored only after the whole
 * message is read, so before a successful decode the getters unbox null and throw
 * NullPointerException.
 */
package com.quatetix.device2.socket.bean;

import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.socket.HSMSocketException;
import java.util.logging.Logger;
import com.quatetix.net.response.IResponse;
import com.quatetix.swsvs.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SResponse implements IResponse {
  private Integer nTotalLength;
  private Integer nTaskSN;
  private Integer nResponseCode;
  private byte[] response;

@Override
public void decode(InputStream inputStream) throws IOException {
	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    RespHeader header = null;
    int retLen = 0;
    try {
      byte[] buf = new byte[12];
      retLen = readAll(inputStream, buf);
      // A short header, such as 5 bytes before the stream ends or -1 for an empty stream, aborts
      // the read.
      if (buf.length != retLen) {
        throw new HSMSocketException("Read return header error,retLen=" + retLen);
      }
      outStream.write(buf);
      header = new RespHeader(buf);

      int iLeftLen = header.getTotalLength() - header.size();
      // The buffer is capped at 51200 bytes: a total of 100000 leaves 99988 to read, taken in
      // reads of at most 51200. A total of 12 gives a zero-size buffer and skips the loop. A total
      // below 12 makes the size negative, and the allocation throws, ending as IOException.
      buf = new byte[Math.min(iLeftLen, 51200)];
      while (iLeftLen > 0) {
        // Each read is limited to what remains, so bytes past this message are never taken from
        // the stream.
        retLen = inputStream.read(buf, 0, Math.min(buf.length, iLeftLen));
        if (retLen == -1) {
          throw new HSMSocketException("Read response error");
        }
        outStream.write(buf, 0, retLen);
        iLeftLen -= retLen;
      }
    } catch (RuntimeException e) {
      // Runtime errors such as a bad length are wrapped here; the next branch wraps every checked
      // exception, IOException included.
      throw new IOException("Read return response failed[ " + e.getMessage() + " ]", e);
    } catch (Exception e) {
      throw new IOException("Read return response failed[ " + e.getMessage() + " ]", e);
    }
    this.nTotalLength=header.getTotalLength();
    this.nResponseCode=header.getErrorCode();
    this.nTaskSN=header.getTaskSN();
    // Header and body are kept together because Response parses the header again from the same
    // bytes.
    this.response=outStream.toByteArray();
  }

@Override
public void decode(byte[] bytes) {
}

@Override
public int getTotalLength() {
	return nTotalLength;
}

@Override
public int getResponseCode() {
	return nResponseCode;
}

@Override
public List<byte[]> toList() {
	return new ArrayList<byte[]>();
}

@Override
public boolean isSuccess() {
	// Only an error code of 0 counts as success.
	return nResponseCode==0;
}

@Override
public byte[] getResponseData() {
	return new byte[0];
}

@Override
public byte[] getResponseData2() {
	return new byte[0];
}

@Override
public byte[] getResponseData3() {
	return new byte[0];
}

@Override
public int getTaskSN() {
	return this.nTaskSN;
}

@Override
public String getErrorInfo() {
	return SwError.toErrorInfo(nResponseCode);
}

@Override
public void recordLog(Logger logger) {
	logger.fine("=> nTotalLength=" + nTotalLength);
	logger.fine("=> nTaskSN=" + nTaskSN);
	logger.fine("=> nResponseCode=" + Integer.toHexString(nResponseCode));
}

/**
 * Reads exactly 4 bytes and decodes them with Bytes.bytes2int, failing if the stream ends first.
 */
public int readInt(InputStream inputStream) throws IOException {
    byte[] data = new byte[4];
    int length = readAll(inputStream, data);
    if (length != data.length) {
      throw new IOException("Fail to read int data,except " + data.length + ",but read " + length);
    }
    return Bytes.bytes2int(data);
  }

  /**
   * Reads until buf is full or the stream ends, as a reply may arrive over several reads. Returns
   * the count read, or -1 where the stream ends before the first byte.
   */
  public static int readAll(InputStream inputStream, byte[] buf) throws IOException {
    int length = inputStream.read(buf, 0, buf.length);
    // The loop stops once buf is full, when the stream ends, or when the first read returned 0 or
    // -1, so a result below buf.length means the stream ended early.
    for (int n; length > 0 && length < buf.length
        && (n = inputStream.read(buf, length, buf.length - length)) != -1;)
      length += n;
    return length;
  }

  public Response getResponse() {
    return new Response(this.response);
  }
}
