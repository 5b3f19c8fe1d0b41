/*
 * Logs any throwable that escapes a RepairPool thread as a severe message, using only its
 * toString; RepairPool.run() installs it on its own thread.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import java.util.logging.Logger;

public class RepairExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Logger logger = GlobalData.log;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // 捕获的异常
        String msg = String.format("RepairPool exception in thread. %s", e);
        logger.severe(msg);
    }
}
