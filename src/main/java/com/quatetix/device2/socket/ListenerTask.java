/*
 * Runs forever on its own thread, checking the HSMPool's sockets once per interval. Each round
 * takes a session from the pool and calls getEverySocket as many times as getSize reports. On each
 * socket whose status is 0 it sends a fixed test command. A thrown HSMSocketException or a
 * non-zero reply code sends the socket to repair: its status becomes 1 and a daemon RepairPool
 * thread starts on it. Sockets and the session are always handed back, so no round keeps a
 * connection.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.swsvs.util.Bytes;

/**
 * The hsm listener
 * 
 */
public class ListenerTask implements Runnable {

    /**
     * Shared logger from GlobalData; start-up is logged at WARNING level.
     */
    private Logger logger = GlobalData.log;

    /**
     * In minutes; 0 makes Thread.sleep(0) return at once, so rounds run back to back.
     */
    private int sleepTime = 0;

    /**
     * sleepTime is in minutes.
     */
    public ListenerTask(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Static, so every task shares one handler instance.
     */
    private static ListenerExceptionHandler exceptionHandler = new ListenerExceptionHandler();

    @Override
    public void run() {
        logger.warning("ListenerTast starting..." + Thread.currentThread().getId());
        // Set from inside run on whichever thread runs this task, so it receives a
        // RuntimeException that escapes the loop and ends the thread.
        Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);

        HSMPool pool = HSMPool.getPool();
        while (true) {
            try {
                // Example: a sleepTime of 5 waits 300000 ms. An interrupt only shortens this wait;
                // the loop never ends.
                Thread.sleep(sleepTime * 60000L); // wait sleepTime minutes between checks
            } catch (InterruptedException e) {
                logger.log(Level.WARNING, "ListenerTast error,sleepTime is " + sleepTime + "," + e.getMessage(), e);
            }
            HSMSession session = null;
            try {
                // If no session can be taken, this round is skipped and the next check waits a
                // full interval.
                session = pool.getSession();
            } catch (CryptoException e1) {
                logger.log(Level.SEVERE, "ListenerTast getSession error", e1);
                continue;
            }
            // Read once per round; each of the size calls below takes one socket or null, and a
            // null is skipped without being released but still uses up one turn.
            int size = session.getSize();
            try {
                for (int i = 0; i < size; i++) {
                    HSMSocket hsmSocket = session.getEverySocket();
                    if (hsmSocket == null)
                        continue;
                    try {
                        // Only logged-in sockets are probed; those with status 1 are already
                        // waiting for repair.
                        if (hsmSocket.getStatus() == 0) {
                            try {
                                // Fixed command code with a payload from Bytes.int2bytes(1); only
                                // the reply's error code is checked, never its body.
                                Request request = new Request(0x00020002, Bytes.int2bytes(1));
                                Response response = hsmSocket.sendAndReceive(request.encode());
                                // A non-zero error code counts as a lost connection, the same as
                                // an I/O failure.
                                if (response.getErrorCode() != 0) {
                                    logger.fine(hsmSocket + " sendAndReceive return: " + response.getErrorInfo());
                                    throw new HSMSocketException(hsmSocket + " return( " + response.getErrorInfo()
                                        + " )");
                                }
                            } catch (HSMSocketException e) {
                                logger.severe("Listener -- IP:( " + hsmSocket.getIp() + " ),cant connect.");
                                // The socket is marked unavailable before the repair thread
                                // starts, so later rounds skip it. RepairPool ignores a second
                                // request for the same IP, and a repair already running may have
                                // passed this socket, so then it keeps status 0 and a later round
                                // probes it again.
                                synchronized (RepairPool.class) {
                                    if (!RepairPool.getRepairHsmIP().contains(hsmSocket.getIp()))
                                        hsmSocket.setStatus(1);
                                }
                                RepairPool repairTask = new RepairPool(hsmSocket);
                                Thread repairThread = new Thread(repairTask);
                                // Daemon, so a repair still running does not keep the JVM from
                                // exiting.
                                repairThread.setDaemon(true);
                                repairThread.setName("ListenerTast RepairPool");
                                repairThread.start();
                            }
                        }
                    } finally {
                        // Every socket taken from the session is handed back even on error, and
                        // the session goes back to the pool after the loop.
                        session.releaseHsmSocket(hsmSocket);
                    }
                }
            } finally {
                pool.release(session);
            }
        }

    }
}
