/*
 * Base for requests that fill a byte array sized in advance. Subclasses grow nTotalLength with the
 * calc methods while they are built. encode then allocates that many bytes and writes fields in
 * order through the write methods, each of which advances requestIndex. The default header is the
 * total length, a task number from a counter shared by all requests, and the command, each written
 * as a 4-byte integer.
 */
package com.quatetix.device2.socket.beanV4;

import java.util.logging.Logger;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.util.BytesUtil;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Request implements IRequest {

    protected byte[] requestMsg;
    protected int requestIndex;
    /**
     * Starts at 12, the size of the three header integers.
     */
    protected Integer nTotalLength = 12;
    protected Integer nTaskSN;
    protected Integer nCommand;
    /**
     * Shared across all instances and threads. incrementAndGet runs before the value is used, so
     * the first request gets 2.
     */
    private static AtomicInteger count = new AtomicInteger(0x01);

    public Request(int nCommand) {
        this.nCommand = nCommand;
        nTaskSN = count.incrementAndGet();
    }

    @Override
    public int getTotalLength() {
        return nTotalLength;
    }

    @Override
    public int getCommand() {

        return nCommand;
    }

    @Override
    public int getTaskSN() {
        return nTaskSN;
    }

    @Override
    public void encode() {
        // Writing more bytes than the calc methods accounted for runs past this array and throws
        // an index exception.
        requestMsg = new byte[nTotalLength];
        requestIndex = 0;

        writeInt(nTotalLength);
        writeInt(nTaskSN);
        writeInt(nCommand);
    }

    @Override
    public void recordLog(Logger logger) {
        logger.fine("=> nTotalLength=" + nTotalLength);

        logger.fine("=> nTaskSN=" + nTaskSN);
        logger.fine("=> nCommand=" + Integer.toHexString(nCommand));
    }

    public void calcAddInt() {
        nTotalLength = nTotalLength + 4;
    }

    public void calcAddByte() {
        nTotalLength = nTotalLength + 1;
    }

    public void calcAddBytes(byte[] data) {
        // Counts a 4-byte length prefix even for null, which matches writeBytes writing 0 for
        // null.
        nTotalLength = nTotalLength + 4;
        if (data != null) {
            nTotalLength = nTotalLength + data.length;
        }
    }

    public void calcAddBytesNoLength(byte[] data) {
        if (data != null) {
            nTotalLength = nTotalLength + data.length;
        }
    }

    public void writeByte(byte data) {
        requestMsg[requestIndex] = data;
        requestIndex += 1;
    }

    public void writeBytes(byte[] data) {
        if (data == null) {
            writeInt(0);
        } else {
            writeInt(data.length);
            writeBytesNoLength(data);
        }
    }

    public void writeBytesNoLength(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data con not be null");
        }
        // Writes at requestIndex and then advances it, so the call order in encode is the field
        // order on the wire.
        System.arraycopy(data, 0, requestMsg, requestIndex, data.length);
        requestIndex += data.length;

    }

    public void writeInt(int data) {
        System.arraycopy(BytesUtil.int2bytes(data), 0, requestMsg, requestIndex, 4);
        requestIndex += 4;
    }

    @Override
    public byte[] getRequestMsg() {
        return this.requestMsg;
    }
}
