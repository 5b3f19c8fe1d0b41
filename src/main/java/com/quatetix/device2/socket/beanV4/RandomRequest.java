/*
 * Heartbeat request that appends one length integer after the common header, growing the message
 * from 12 to 16 bytes. calcAddInt runs in the constructor so that encode allocates room for it.
 * HSMSocket sends it with length 1.
 */
package com.quatetix.device2.socket.beanV4;

import java.util.logging.Logger;

public class RandomRequest extends Request{
    
    private int length;
    
    public RandomRequest(int length){
        super(0x00020002);
        this.length = length;
        this.calcAddInt();
    }
    
    @Override
    public void encode() {
        super.encode();
        this.writeInt(length);
    }

    @Override
    public void recordLog(Logger logger) {
        super.recordLog(logger);
        logger.fine("=> length=" + length);
    }
}
