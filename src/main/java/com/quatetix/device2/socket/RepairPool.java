/*
 * Runs as a task per failed HSM socket and reconnects every pooled socket with the same IP. A
 * static list of IPs under repair, changed only through the class-locked checkHsmIP and
 * removeHsmIP, lets the first task for an IP do the work, while later tasks for it return at once.
 * That task marks matching sockets with status 1, tells the pool's state listener "unavailable"
 * and waits three seconds. It then repairs each matching socket until its status leaves 1, removes
 * the IP and reports the final state.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconnects the hsm sockets of a device that became unavailable
 * 
 */
public class RepairPool implements Runnable {

    private Logger logger = GlobalData.log;

    /**
     * One handler shared by every task; run() installs it on the current thread.
     */
    private static RepairExceptionHandler exceptionHandler = new RepairExceptionHandler();

    private HSMSocket hsmSocket;

    /**
     * IPs with a repair task in progress, compared case-insensitively by checkHsmIP and
     * removeHsmIP.
     */
    private static List<String> repairHsmIP = new ArrayList<String>();

    /**
     * Taken once when the class is first initialized and shared by every task, as is the session
     * list below.
     */
    static HSMPool pool = HSMPool.getPool();

    static List<HSMSession> allSessions = pool.getAllSessions();

    public RepairPool(HSMSocket hsmSocket) {
        this.hsmSocket = hsmSocket;
    }

    public static List<String> getRepairHsmIP() {
        return repairHsmIP;
    }

    /**
     * Returns 1 if the IP is already listed. Otherwise it adds the IP, sets status 1 on each
     * matching socket and returns 0. Setting status 1 here is what makes run()'s reconnect loop
     * try those sockets.
     */
    public synchronized static int checkHsmIP(String IP) {
        for (int i = 0; i < repairHsmIP.size(); i++) {
            if (repairHsmIP.get(i).equalsIgnoreCase(IP)) {
                return 1;
            }
        }
        repairHsmIP.add(IP);
        for (int i = 0; i < allSessions.size(); i++) {
            HSMSession session = allSessions.get(i);
            int size = session.getSize();
            for (int j = 0; j < size; j++) {
                HSMSocket sessionSocket = null;
                // getEverySocket() is called getSize() times per session, and each socket it
                // returns is checked. The socket IP match uses equals, while the list match is
                // case-insensitive.
                sessionSocket = session.getEverySocket();
                if (sessionSocket != null && sessionSocket.getIp().equals(IP)) {
                    sessionSocket.setStatus(1);
                }
            }
        }
        return 0;
    }

    @Override
    public void run() {
        Thread curthread = Thread.currentThread();
        curthread.setUncaughtExceptionHandler(exceptionHandler);
        logger.warning("class RepairPool ->run......first line...... , curthread.getId=" + curthread.getId());
        String ip = hsmSocket.getIp();
        // A second task for the same IP stops here, leaving the repair to the task that added it.
        if (checkHsmIP(ip) == 1) {
            logger.warning(ip + " is already in repairpool.");
            logger.warning("class RepairPool -> checkHsmIP(hsmSocket.getIp())==1......return , curthread.getId="
                + curthread.getId());
            return;
        }
        logger.warning(ip + " is added in repairpool.");

        // Flag 1 means "unavailable", 0 "available" and 2 "removed". The value reported at the end
        // comes from the matching sockets handled last. For example, a socket repaired to 0
        // followed by one at status 3 gives 2; if no socket matches, it stays 1.
        int stateFlag = 1;
        String stateMsg = "unavailable";

        HSMStateListener listener = pool.getHsmStateListener();

        if (listener != null) {
            listener.changeState(hsmSocket.getIp(), stateFlag, stateMsg);
        }
        try {
            // Waits three seconds before the first reconnect attempt.
            Thread.sleep(3000L);
        } catch (InterruptedException e1) {
            logger.warning("class RepairPool -> Thread.sleep InterruptedException ,IP:" + hsmSocket.getIp() + " "
                + e1.getMessage());
        }
        for (int i = 0; i < allSessions.size(); i++) {
            HSMSession session = allSessions.get(i);
            int size = session.getSize();

            for (int j = 0; j < size; j++) {
                HSMSocket sessionSocket = null;
                sessionSocket = session.getEverySocket();
                if (sessionSocket != null && sessionSocket.getIp().equals(hsmSocket.getIp())) {

                    // keep reconnecting until the socket is no longer unavailable
                    while (sessionSocket.getStatus() == 1) {
                        try {
                            logger.warning("class RepairPool -> hsmSocket.repair() run...... , curthread.getId="
                                + curthread.getId() + ";sessionID=" + i + ";hsmsocket=" + hsmSocket);

                            sessionSocket.repair(curthread.getId());
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "class RepairPool -> hsmSocket.repair() CryptoException ,IP:"
                                + hsmSocket.getIp() + " " + e.getMessage(), e);
                        }
                        if (sessionSocket.getStatus() == 1) {
                            try {
                                Thread.sleep(3000L);
                            } catch (InterruptedException e2) {
                                logger.warning("class RepairPool -> Thread.sleep InterruptedException ,IP:"
                                    + hsmSocket.getIp() + " " + e2.getMessage());
                            }

                        } else {
                            stateFlag = 0;
                            stateMsg = "available";
                        }
                    }
                    // A socket with status 3 is reported as removed.
                    if (sessionSocket.getStatus() == 3) {
                        stateFlag = 2;
                        stateMsg = "removed";
                    }
                }
            }
        }

        // The IP is removed only after every session has been scanned, so new tasks for it keep
        // returning early until then.
        removeHsmIP(ip);
        logger.warning(ip + " is removed from repairpool.");

        if (listener != null) {
            logger.warning("do changeState");
            listener.changeState(hsmSocket.getIp(), stateFlag, stateMsg);
        }

        logger.warning("class RepairPool -> hsmSocket.repair()   success......last line..... , curthread.getId="
            + curthread.getId());
    }

    /**
     * Removes the first case-insensitive match and returns 0, or returns 1 if the IP is not
     * listed.
     */
    public synchronized static int removeHsmIP(String IP) {
        for (int i = 0; i < repairHsmIP.size(); i++) {
            if (repairHsmIP.get(i).equalsIgnoreCase(IP)) {
                repairHsmIP.remove(i);
                return 0;
            }
        }
        return 1;
    }

}
