/*
 * Checks that Profile reads the same server and timeout settings whether it loads an ini file by
 * path, from a stream, or from "Section.key=value" strings, and that it refuses a server section
 * that has no password. Profile is filled only by its load call, so each case builds a fresh one
 * and checks it through one shared assertion helper. The last case loads an ALGMODE section into
 * MofProfile in the same way.
 */
package com.quatetix.device2.bean.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.talvevo.bean.MofProfile;
import com.quatetix.device2.socket.bean.HSMInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileTest {

    /**
     * Resolved against the working directory, so these tests expect to run from the project root,
     * where src/main/resources exists.
     */
    private static final String SHIPPED = new File("src/main/resources/swsvs.ini").getAbsolutePath();

    /**
     * Holds the values every loader must produce for the shipped file: exactly one server with its
     * address, port and connect password, plus both timeouts, the pool size and the protocol.
     */
    private static void assertShippedSettings(Profile p) {
        assertEquals(1, p.getServer().size());
        HSMInfo server = p.getServer().get(0);
        assertEquals("127.0.0.1", server.getIp());
        assertEquals(8008, server.getPort());
        assertEquals("11111111", server.getConnectPwd());
        assertEquals(30, p.getConnectTimeout());
        assertEquals(30, p.getServiceTimeout());
        assertEquals(10, p.getConnectPoolSize());
        assertEquals("tcp", p.getProtocol());
    }

    @Test
    void theShippedFileGivesItsServerAndSettingsByEveryLoader() throws Exception {
        Profile fromFile = new Profile();
        fromFile.loadConfig(SHIPPED);
        assertShippedSettings(fromFile);

        Profile fromStream = new Profile();
        try (InputStream in = new FileInputStream(SHIPPED)) {
            fromStream.loadConfig(in);
        }
        assertShippedSettings(fromStream);

        Profile fromParas = new Profile();
        // Each string is a section name, a dot, then key=value, mirroring the file's sections;
        // this set must yield exactly what the shipped file yields.
        fromParas.loadConfigFromParas(new String[] {"ErrorLog.level=2", "Device.device=HSM",
                "HSM1.ip=127.0.0.1", "HSM1.port=8008", "HSM1.passwd=11111111", "Timeout.connect=30",
                "Timeout.service=30", "ConnectionPool.poolsize=10", "Global.Protocol=tcp"});
        assertShippedSettings(fromParas);
    }

    @Test
    void aServerParameterWithoutPortTakesTheDefaultPort() throws Exception {
        Profile p = new Profile();
        // There is no HSM1.port here, yet the shared assertion still expects 8008, so 8008 must be
        // the port used when none is given; the extra Hash.HashMode entry must not disturb the
        // other values.
        p.loadConfigFromParas(new String[] {"ErrorLog.level=2", "Device.device=HSM", "HSM1.ip=127.0.0.1",
                "HSM1.passwd=11111111", "Timeout.connect=30", "Timeout.service=30", "ConnectionPool.poolsize=10",
                "Global.Protocol=tcp", "Hash.HashMode=0"});
        assertShippedSettings(p);
    }

    @Test
    void aServerWithoutPasswordIsRefused(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("swsvs.ini");
        // The HSM1 section has an ip and a port but no passwd, and that alone must make loading
        // throw ParseConfigException.
        Files.write(ini, "[HSM1]\nip = 127.0.0.1\nport = 8008\n[Timeout]\nconnect = 30\n".getBytes(StandardCharsets.UTF_8));
        assertThrows(ParseConfigException.class, () -> new Profile().loadConfig(ini.toString()));
    }

    @Test
    void mofProfileReadsAlgMode(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("swsvs.ini");
        Files.write(ini, ("[ALGMODE]\ndigestalg = sha1\nencalg = aes\ntimestamp = 0\nserverinfo = bank\n"
                + "encryptEnvelopCertId = dsCert\n").getBytes(StandardCharsets.UTF_8));
        MofProfile mof = new MofProfile();
        mof.loadConfig(ini.toString());
        assertEquals("sha1", mof.getDigestALG());
        assertEquals("aes", mof.getEncAlg());
        assertEquals("0", mof.getTimeStamp());
        assertEquals("bank", mof.getServerInfo());
        assertEquals("dsCert", mof.getEncryptEnvelopCertId());
    }
}
