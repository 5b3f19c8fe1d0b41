/*
 * Checks how the SDK starts up, reads reply frames and manages device sessions, against the server
 * from TestServer. Factory tests build an SVSCrypto from a written config file, a stream or
 * key=value strings, over TCP or TLS. They release it so the next start connects anew, and the
 * @AfterEach hook also releases after every test. Frame tests feed hand-built reply bytes to
 * SResponse and Response through in-memory streams, one of which yields a single byte per read.
 * Session tests drive ShortDeviceSession through a socket-factory lambda, which lets them see the
 * sockets it makes and the states it reports.
 */
package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.device2.socket.bean.SResponse;
import com.quatetix.device2.socket.beanV4.HSMInfo;
import com.quatetix.device2.socket.beanV4.HSMSocket;
import com.quatetix.device2.socket.beanV4.RandomRequest;
import com.quatetix.device2.socket.beanV4.Response;
import com.quatetix.net.NetException;
import com.quatetix.net.SocketException;
import com.quatetix.net.pool.socket.TLSManagers;
import com.quatetix.net.pool.spool.ShortDeviceSession;
import com.quatetix.swsvs.util.Bytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standin.Keys;
import standin.StandInServer;
import standin.TestServer;

class SVSFactoryTest {

    @AfterEach
    void release() throws Exception {
        // Releases whatever the test started, so the next getInstance builds a new instance.
        TestServer.release();
    }

    @Test
    void startsOverTcpAndGivesRandomsOfTheAskedLength() throws Exception {
        SVSCrypto crypto = SVSFactory.getInstance(TestServer.writeConfig());
        byte[] a = crypto.saf_GenRandom(100000);
        byte[] b = crypto.saf_GenRandom(100000);
        assertEquals(100000, a.length);
        // Two 100000-byte draws that differ show each call fetches fresh bytes.
        assertFalse(Arrays.equals(a, b));
        assertTrue(crypto.sdf_GetDeviceRunStatus().getMemTotal() > 0);
    }

    /** A reply frame: total length, task number, code 0 and the body. */
    private static byte[] reply(int taskSN, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The length counts the three 4-byte header ints plus the body, so a 60000-byte body gives
        // 60012.
        frame.write(Bytes.int2bytes(12 + body.length));
        frame.write(Bytes.int2bytes(taskSN));
        frame.write(Bytes.int2bytes(0));
        frame.write(body);
        return frame.toByteArray();
    }

    @Test
    void aLongReplyIsReadToItsEndAndNoFurther() throws Exception {
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(reply(1, new byte[60000]));
        // Two frames sit back to back. The first decode must consume exactly 60012 bytes so the
        // second starts at its own header.
        two.write(reply(2, new byte[4]));
        InputStream in = new ByteArrayInputStream(two.toByteArray());
        SResponse first = new SResponse();
        first.decode(in);
        assertEquals(60012, first.getTotalLength());
        SResponse second = new SResponse();
        second.decode(in);
        assertEquals(2, second.getTaskSN());
        // 16 is the 12-byte header plus the 4-byte body.
        assertEquals(16, second.getTotalLength());
    }

    @Test
    void aReplyArrivingAByteAtATimeIsReadWhole() throws Exception {
        byte[] frame = reply(5, new byte[] {1, 0, 0, 0, 9});
        SResponse command = new SResponse();
        // Each decoder gets its own trickle stream, because the first one is used up after a
        // single decode.
        command.decode(trickle(frame));
        assertEquals(5, command.getTaskSN());
        Response login = new Response(0);
        login.decode(trickle(frame));
        assertEquals(0, login.getResponseCode());
        assertEquals(9, login.getResponseData()[0]);
    }

    private static InputStream trickle(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every bulk read at one byte, so a decoder that expects one read to fill its
                // buffer would get short data.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    void openingADeviceKeepsNoConnection() throws Exception {
        List<HSMSocket> made = new ArrayList<HSMSocket>();
        // The factory lambda records every HSMSocket the session makes, so the test can inspect
        // the first one.
        ShortDeviceSession session = new ShortDeviceSession(
                new HSMInfo(1, "127.0.0.1", TestServer.server().getPort(), "11111111", 10, 30), info -> {
                    HSMSocket socket = new HSMSocket(info);
                    made.add(socket);
                    return socket;
                });
        session.openDevice();
        try {
            // After openDevice returns, the first socket must refuse a send, showing no connection
            // was left open.
            assertThrows(SocketException.class,
                    () -> made.get(0).sendAndReceive(new RandomRequest(1), new Response(0x00020002)));
        } finally {
            session.closeSession();
        }
    }

    @Test
    @Timeout(30)
    void theHeartbeatTellsOfAFailureACommandMetFirst() throws Exception {
        int port = TestServer.server().getPort();
        // Same host and port but password 22222222, which aWrongLoginPasswordFailsTheStart shows
        // fails login.
        HSMInfo refused = new HSMInfo(1, "127.0.0.1", port, "22222222", 10, 30);
        AtomicBoolean down = new AtomicBoolean();
        ShortDeviceSession session = new ShortDeviceSession(new HSMInfo(1, "127.0.0.1", port, "11111111", 10, 30),
                info -> new HSMSocket(down.get() ? refused : info));
        CountDownLatch told = new CountDownLatch(1);
        // Only status 1 releases the latch; other states are ignored.
        session.addStateListener((ip, status, msg) -> {
            if (status == 1)
                told.countDown();
        });
        session.openDevice();
        try {
            down.set(true);
            // getSocket must return null once logins fail. The listener must still hear status 1
            // within 15 seconds, inside the 30-second test timeout.
            assertNull(session.getSocket());
            assertTrue(told.await(15, TimeUnit.SECONDS));
        } finally {
            session.closeSession();
        }
    }

    @Test
    void aWrongLoginPasswordFailsTheStart() throws Exception {
        String path = TestServer.writeConfig("HSM1.passwd=22222222");
        assertThrows(SVSException.class, () -> SVSFactory.getInstance(path));
    }

    @Test
    void releaseThenStartAgainConnectsAgain() throws Exception {
        String path = TestServer.writeConfig();
        SVSFactory.getInstance(path).saf_GenRandom(8);
        SVSFactory.releaseInstance();
        // The second start after release must connect again and serve random bytes.
        assertEquals(8, SVSFactory.getInstance(path).saf_GenRandom(8).length);
    }

    @Test
    void startsFromAStreamAndFromParameters() throws Exception {
        try (InputStream in = new FileInputStream(TestServer.writeConfig())) {
            assertEquals(8, SVSFactory.getInstanceByStream(in).saf_GenRandom(8).length);
        }
        // Released before the parameter-based start, so that start builds a new instance instead
        // of reusing the stream-based one.
        SVSFactory.releaseInstance();
        // Each string is Section.key=value, with the same keys a config file holds.
        SVSCrypto crypto = SVSFactory.getInstanceFromParas(new String[] {"ErrorLog.level=2", "Device.device=HSM",
                "HSM1.ip=127.0.0.1", "HSM1.port=" + TestServer.server().getPort(), "HSM1.passwd=11111111",
                "Timeout.connect=10", "Timeout.service=30", "ConnectionPool.poolsize=4", "Global.Protocol=tcp"});
        assertEquals(8, crypto.saf_GenRandom(8).length);
    }

    @Test
    void startsOverTls() throws Exception {
        Keys keys = TestServer.server().getKeys();
        File dir = TestServer.dir();
        // The CA certificate is written to a file so both the server and the client can trust it
        // by path.
        File ca = new File(dir, "ca.cer");
        try (OutputStream out = new FileOutputStream(ca)) {
            out.write(keys.getRsaCaCert().getEncoded());
        }
        String serverStore = keyStore(keys, "server", dir);
        String clientStore = keyStore(keys, "client", dir);
        // Port 0 lets the system pick a free port, which getPort reads back for the client config.
        StandInServer tls = StandInServer.startTls("127.0.0.1", 0, null, serverStore, "secret".toCharArray(), ca.getPath());
        try {
            // Global.Protocol=ssl switches to TLS, with the client keystore for its identity and
            // the CA file for trust.
            SVSCrypto crypto = SVSFactory.getInstance(TestServer.writeConfig("HSM1.port=" + tls.getPort(),
                    "Global.Protocol=ssl", "Authentication.KeyStore=" + clientStore,
                    "Authentication.KeyStorePassword=secret", "Authentication.TrustedKeyStore=" + ca.getPath()));
            assertEquals(32, crypto.saf_GenRandom(32).length);
        } finally {
            TestServer.release();
            tls.close();
        }
    }

    @Test
    void aFailedTlsContextBuildIsNotKept() throws Exception {
        File ca = new File(TestServer.dir(), "ca.cer");
        try (OutputStream out = new FileOutputStream(ca)) {
            out.write(TestServer.server().getKeys().getRsaCaCert().getEncoded());
        }
        String client = keyStore(TestServer.server().getKeys(), "client", TestServer.dir());
        // Clears any cached context first and again in finally, so the test starts and ends with
        // none.
        TLSManagers.releaseSSLContext();
        try {
            // A missing keystore path must throw NetException. The next call, with the real path,
            // must then succeed, showing the failed build left nothing cached.
            assertThrows(NetException.class, () -> TLSManagers.getSSLContext(null, null, "SunX509", "SunX509",
                    "TLSv1.2", "PKCS12", client + ".missing", "secret", "X509", ca.getPath(), null, null, null, null));
            assertNotNull(TLSManagers.getSSLContext(null, null, "SunX509", "SunX509", "TLSv1.2", "PKCS12", client,
                    "secret", "X509", ca.getPath(), null, null, null, null).getSocketFactory());
        } finally {
            TLSManagers.releaseSSLContext();
        }
    }

    private static String keyStore(Keys keys, String name, File dir) throws Exception {
        // A fresh RSA key pair, certified by the test CA from one minute ago until 86400000 ms (24
        // hours) ahead.
        KeyPair pair = Keys.newKeyPair(Keys.Alg.RSA);
        X509Certificate cert = keys.issue(new X500Name("CN=" + name), pair.getPublic(), true,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The chain is stored as the leaf first and then the CA, under the same password as the
        // store.
        store.setKeyEntry(name, pair.getPrivate(), "secret".toCharArray(), new Certificate[] {cert, keys.getRsaCaCert()});
        File file = new File(dir, name + ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file.getPath();
    }
}
