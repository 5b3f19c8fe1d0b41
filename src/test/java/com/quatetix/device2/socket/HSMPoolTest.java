/*
 * Runs HSMPool against local sockets. One case logs in through TestServer and exchanges a short
 * command frame. One uses a hand-written device that drops the second connection, so
 * initialization fails. One checks that finalizing a pool that was already replaced leaves a
 * thread named RepairPool running. The pool is a shared instance got with getPool, so each case
 * ends with release or releasePool to leave nothing behind for the next case.
 */
package com.quatetix.device2.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.swsvs.util.Bytes;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standin.TestServer;

class HSMPoolTest {

    /**
     * Builds a frame of four ints. The first, 16, is the whole frame length in bytes (four ints of
     * four bytes). The first test asserts that 7 comes back as the task serial and 24 as the reply
     * data.
     */
    private static Response random(HSMSocket socket) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(Bytes.int2bytes(16));
        frame.write(Bytes.int2bytes(7));
        frame.write(Bytes.int2bytes(0x10000310));
        frame.write(Bytes.int2bytes(24));
        return socket.sendAndReceive(frame.toByteArray());
    }

    @Test
    void theLegacyPoolLogsInAndExchangesARandomCommand() throws Exception {
        Profile profile = new Profile();
        profile.loadConfig(TestServer.writeConfig());
        HSMPool pool = HSMPool.getPool();
        pool.initialize(profile);
        HSMSession session = pool.getSession();
        try {
            Response response = random(session.getHsmSocket());
            assertEquals(0, response.getErrorCode());
            assertEquals(7, response.getTaskSN());
            assertEquals(24, Bytes.bytes2int(response.getData()));

            // a closed socket is connected again by the next command
            session.getHsmSocket().close();
            assertEquals(0, random(session.getHsmSocket()).getErrorCode());
        } finally {
            pool.release(session);
            HSMPool.releasePool();
        }
    }

    @Test
    @Timeout(20)
    void aFailedFurtherSessionClosesTheSessionsMadeBefore() throws Exception {
        // a device that accepts every login but the second connection's
        ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            List<Socket> open = new ArrayList<Socket>();
            try {
                // Counts connections from 1. The second is closed at once without a reply; every
                // other one has its login frame read and gets a 12-byte reply.
                for (int n = 1; ; n++) {
                    Socket s = device.accept();
                    open.add(s);
                    if (n == 2) {
                        s.close();
                        continue;
                    }
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] login = new byte[4];
                    in.readFully(login);
                    // The first four bytes give the login length including themselves, so length
                    // minus four bytes remain to be read before the reply is sent.
                    in.readFully(new byte[Bytes.bytes2int(login) - 4]);
                    s.getOutputStream().write(new byte[] {12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                }
            } catch (Exception e) {
                // the device is gone
            }
        });
        // As a daemon, the accept loop, which never exits on its own, cannot keep the JVM alive;
        // it ends when accept throws.
        accept.setDaemon(true);
        accept.start();
        Profile profile = new Profile();
        profile.loadConfig(TestServer.writeConfig("HSM1.port=" + device.getLocalPort(), "ConnectionPool.poolsize=2"));
        HSMPool pool = HSMPool.getPool();
        try {
            assertThrows(CryptoException.class, () -> pool.initialize(profile));
            // With pool size 2 the second session's connection fails, and the session made before
            // it must have been closed, which shows as a null socket.
            assertNull(pool.getAllSessions().get(0).getEverySocket().getSocket());
        } finally {
            HSMPool.release();
        }
    }

    @Test
    @Timeout(20)
    void finalizingAReplacedPoolLeavesTheRepairsOfTheLivePool() throws Throwable {
        // Keeps the current pool, then release drops it, so the next getPool call hands out a
        // different, live pool.
        HSMPool old = HSMPool.getPool();
        HSMPool.release();
        Profile profile = new Profile();
        profile.loadConfig(TestServer.writeConfig());
        HSMPool.getPool().initialize(profile);
        // A thread named RepairPool that only sleeps; it stays alive unless something interrupts
        // it, so being alive after the join shows that finalizing the old pool left it alone.
        Thread repair = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // the test is over
            }
        }, "RepairPool");
        repair.setDaemon(true);
        repair.start();
        try {
            old.finalize();
            repair.join(500);
            assertTrue(repair.isAlive());
        } finally {
            // The interrupt ends the sleep so the daemon thread does not linger into later tests.
            repair.interrupt();
            HSMPool.releasePool();
        }
    }
}
