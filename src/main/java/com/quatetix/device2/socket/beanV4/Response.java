/*
 * Reads a reply from a stream. It reads a 12-byte header (total length, task number, response
 * code), then up to three length-prefixed data fields whose presence is inferred from the total
 * length. A few command values switch decode to reading one integer after the header instead.
 * isSuccess treats code 0 as success, and getErrorInfo maps codes through SwError.
 */
package com.quatetix.device2.socket.beanV4;

import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.socket.bean.SResponse;
import java.util.logging.Logger;
import com.quatetix.net.response.IResponse;
import com.quatetix.net.util.BytesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Response implements IResponse{
    
    protected Integer nTotalLength; 
    protected Integer nTaskSN;
    protected Integer nResponseCode;
    
    protected byte[] responseData;
    protected byte[] responseData2;
    protected byte[] responseData3;
    
    /**
     * Set once in the constructor from the command value; it decides which body layout decode
     * expects.
     */
    protected boolean commonCase = true;
    
    public Response(int command){
        // For these commands any body is read as one integer that is discarded. Every other
        // command, including 0 and the heartbeat command, uses the common layout.
        if(command == 0x0008000B ||
                command == 0x00080008 ||
                command == 0x0008000F ||
                command == 0x00080004 ||
                command == 0x00080084 ||
                command == 0x00080082){
            commonCase = false;
        }
    }

    @Override
    public void decode(InputStream inputStream) throws IOException {
        nTotalLength = readInt(inputStream);
        nTaskSN = readInt(inputStream);
        nResponseCode = readInt(inputStream);
        // A total of 12 means the reply is a header only, leaving all data fields null.
        if(nTotalLength > 12){
            if(commonCase){//公共处理
                responseData = readBytes(inputStream);
                // Each field costs 4 length bytes plus its data, so a second field exists only
                // when the total exceeds 16 plus the first length. For example, a total of 30 with
                // a 10-byte first field gives 30 > 26, so a second field is read.
                if(nTotalLength > 16 + responseData.length){
                    responseData2 = readBytes(inputStream);
                    // Applies the same test with the second field's 4 bytes and length added. Any
                    // bytes after a third field are left unread in the stream.
                    if(nTotalLength > 16 + responseData.length + 4 + responseData2.length){
                        responseData3 = readBytes(inputStream);
                    }
                }
            }else{
                // Read only to consume it from the stream; the value is not stored.
                readInt(inputStream);
            }
        }
    }
    
    @Override
    public void decode(byte[] message) {
    }

    @Override
    public int getTotalLength() {
        // These getters unbox the Integer fields, so calling them before decode throws
        // NullPointerException.
        return nTotalLength;
    }

    @Override
    public int getResponseCode() {
        return nResponseCode;
    }

    @Override
    public boolean isSuccess() {
         return nResponseCode == 0;
    }

    @Override
    public byte[] getResponseData() {
        return responseData;
    }

    @Override
    public byte[] getResponseData2() {
        return responseData2;
    }

    @Override
    public byte[] getResponseData3() {
        return responseData3;
    }

    @Override
    public int getTaskSN() {
        return nTaskSN;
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
        if(responseData != null){
            logger.fine("=> responseDataLength=" + responseData.length);
            logger.fine("=> responseData=" + BytesUtil.bytes2hex(responseData));
        }
        if(responseData2 != null){
            logger.fine("=> responseData2Length=" + responseData2.length);
            logger.fine("=> responseData2=" + BytesUtil.bytes2hex(responseData2));
        }
        if(responseData3 != null){
            logger.fine("=> responseData3Length=" + responseData3.length);
            logger.fine("=> responseData3=" + BytesUtil.bytes2hex(responseData3));
        }
    }
    
    public int readInt(InputStream inputStream) throws IOException {
        byte[] data = new byte[4];
        // readAll returns the number of bytes it managed to read, and anything short of 4 is
        // treated as an error here.
        int length = SResponse.readAll(inputStream, data);
        if(length != data.length){
            throw new IOException("Fail to read int data,except " + data.length + ",but read " + length);
        }
        return BytesUtil.bytes2int(data);
    }

    public byte[] readBytes(InputStream inputStream) throws IOException {
        int length = readInt(inputStream);
        // The allocation uses the length exactly as received; a negative value throws
        // NegativeArraySizeException.
        byte[] data = new byte[length];
        int index = 0;
        int leftLength = length;
        int readLength;
        // read may return fewer bytes than requested, so the loop repeats until the field is
        // complete. Reaching end of stream before that throws.
        while (leftLength > 0) {
            readLength = inputStream.read(data, index, leftLength);
            if(readLength == -1){
                throw new IOException("Fail to read bytes data,already read " + index + ",and left " + leftLength);
            }
            index += readLength;
            leftLength -= readLength;
        }
        return data;
    }

    @Override
    public List<byte[]> toList() {
        // Always returns a new empty list; the decoded fields are reached only through the
        // getters.
        return new ArrayList<byte[]>();
    }  
}
