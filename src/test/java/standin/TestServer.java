package standin;

import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.SVSFactory;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * One stand-in server for the whole test run, on 127.0.0.1 with a free port, and the SDK
 * started against it with a configuration written for it.
 */
public final class TestServer {

    /**
     * Null until the first server() call, which creates dir at the same time.
     */
    private static StandInServer server;
    private static File dir;
    /**
     * Path of the configuration the SDK was last started on; null after release(), so the next
     * crypto() starts it again.
     */
    private static String current;

    private TestServer() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; writeConfig reads the actual one back
            // through getPort().
            server = StandInServer.start("127.0.0.1", 0, (String) null);
            dir = Files.createTempDirectory("svs-test").toFile();
        }
        return server;
    }

    /** A working folder of the run. */
    public static File dir() throws Exception {
        // Called for its side effect of creating the server and the folder.
        server();
        return dir;
    }

    /**
     * Writes an swsvs.ini for the server; each override is "Section.key=value" and replaces or
     * adds that key.
     */
    public static String writeConfig(String... overrides) throws Exception {
        Map<String, Map<String, String>> ini = new LinkedHashMap<String, Map<String, String>>();
        // Calling server() here also ensures dir is set before the file is written below. The
        // LinkedHashMaps keep sections and keys in insertion order; an override of an existing key
        // replaces its value in place, and a new key is appended to its section.
        put(ini, "ErrorLog.level=2", "HSM1.ip=127.0.0.1", "HSM1.port=" + server().getPort(),
                "HSM1.passwd=11111111", "Timeout.connect=10", "Timeout.service=30",
                "ConnectionPool.poolsize=10", "Hash.HashMode=0", "Sign.signdigest=0",
                "AccessInfo.controlAuthority=0", "Global.Protocol=tcp", "ALGMODE.digestalg=sm3",
                "ALGMODE.encalg=sm4", "ALGMODE.timestamp=0", "ALGMODE.serverinfo=czbcs",
                "ALGMODE.encryptEnvelopCertId=CertId");
        put(ini, overrides);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : ini.entrySet()) {
            text.append('[').append(section.getKey()).append("]\n");
            for (Map.Entry<String, String> e : section.getValue().entrySet()) {
                text.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
            }
        }
        String content = text.toString();
        // Identical settings give the same hash and so the same file name, which is what lets
        // crypto() recognise an unchanged configuration.
        File file = new File(dir, "swsvs-" + Integer.toHexString(content.hashCode()) + ".ini");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    private static void put(Map<String, Map<String, String>> ini, String... entries) {
        for (String entry : entries) {
            int dot = entry.indexOf('.');
            int eq = entry.indexOf('=');
            String section = entry.substring(0, dot);
            if (!ini.containsKey(section)) {
                ini.put(section, new LinkedHashMap<String, String>());
            }
            ini.get(section).put(entry.substring(dot + 1, eq), entry.substring(eq + 1));
        }
    }

    /** The SDK started by SVSFactory with the default test configuration plus the overrides. */
    public static synchronized SVSCrypto crypto(String... overrides) throws Exception {
        String path = writeConfig(overrides);
        // Same path as the last start: returns SVSFactory.getInstance without releasing.
        if (!path.equals(current)) {
            release();
            SVSCrypto crypto = SVSFactory.getInstance(path);
            // Set only after getInstance returns, so a failed start leaves current null and the
            // next call tries again.
            current = path;
            return crypto;
        }
        return SVSFactory.getInstance(path);
    }

    /** Closes the SDK's pool so that the next start reads its configuration again. */
    public static synchronized void release() throws SVSException {
        SVSFactory.releaseInstance();
        current = null;
    }

    /** The DER certificate of a stand-in container for a key usage id (such as 0x20200). */
    public static byte[] cert(String container, int keyUsage) throws Exception {
        return server().getKeys().byUsage(container, keyUsage).getCertDer();
    }

    /** A self-signed certificate that no stand-in CA issued. */
    public static byte[] foreignCertificate() throws Exception {
        // A self-signed RSA certificate with serial 10, valid from one minute ago to 86400000 ms
        // (24 hours) ahead, so only its issuer keeps it from validating.
        KeyPair other = Keys.newKeyPair(Keys.Alg.RSA);
        X500Name dn = new X500Name("CN=Other CA");
        Date now = new Date();
        return new JcaX509v3CertificateBuilder(dn, BigInteger.TEN, new Date(now.getTime() - 60000),
                new Date(now.getTime() + 86400000L), dn, other.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(other.getPrivate())).getEncoded();
    }
}
