package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Keys;
import standin.StandInServer;
import standin.TestServer;

class SVSFactoryTest {

    @AfterEach
    void release() throws Exception {
        TestServer.release();
    }

    @Test
    void startsOverTcpAndGivesRandomsOfTheAskedLength() throws Exception {
        SVSCrypto crypto = SVSFactory.getInstance(TestServer.writeConfig());
        byte[] a = crypto.saf_GenRandom(100000);
        byte[] b = crypto.saf_GenRandom(100000);
        assertEquals(100000, a.length);
        assertFalse(Arrays.equals(a, b));
        assertTrue(crypto.sdf_GetDeviceRunStatus().getMemTotal() > 0);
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
        assertEquals(8, SVSFactory.getInstance(path).saf_GenRandom(8).length);
    }

    @Test
    void startsFromAStreamAndFromParameters() throws Exception {
        try (InputStream in = new FileInputStream(TestServer.writeConfig())) {
            assertEquals(8, SVSFactory.getInstanceByStream(in).saf_GenRandom(8).length);
        }
        SVSFactory.releaseInstance();
        SVSCrypto crypto = SVSFactory.getInstanceFromParas(new String[] {"ErrorLog.level=2", "Device.device=HSM",
                "HSM1.ip=127.0.0.1", "HSM1.port=" + TestServer.server().getPort(), "HSM1.passwd=11111111",
                "Timeout.connect=10", "Timeout.service=30", "ConnectionPool.poolsize=4", "Global.Protocol=tcp"});
        assertEquals(8, crypto.saf_GenRandom(8).length);
    }

    @Test
    void startsOverTls() throws Exception {
        Keys keys = TestServer.server().getKeys();
        File dir = TestServer.dir();
        File ca = new File(dir, "ca.cer");
        try (OutputStream out = new FileOutputStream(ca)) {
            out.write(keys.getRsaCaCert().getEncoded());
        }
        String serverStore = keyStore(keys, "server", dir);
        String clientStore = keyStore(keys, "client", dir);
        StandInServer tls = StandInServer.startTls("127.0.0.1", 0, null, serverStore, "secret".toCharArray(), ca.getPath());
        try {
            SVSCrypto crypto = SVSFactory.getInstance(TestServer.writeConfig("HSM1.port=" + tls.getPort(),
                    "Global.Protocol=ssl", "Authentication.KeyStore=" + clientStore,
                    "Authentication.KeyStorePassword=secret", "Authentication.TrustedKeyStore=" + ca.getPath()));
            assertEquals(32, crypto.saf_GenRandom(32).length);
        } finally {
            TestServer.release();
            tls.close();
        }
    }

    private static String keyStore(Keys keys, String name, File dir) throws Exception {
        KeyPair pair = Keys.newKeyPair(Keys.Alg.RSA);
        X509Certificate cert = keys.issue(new X500Name("CN=" + name), pair.getPublic(), true,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(name, pair.getPrivate(), "secret".toCharArray(), new Certificate[] {cert, keys.getRsaCaCert()});
        File file = new File(dir, name + ".p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file.getPath();
    }
}
