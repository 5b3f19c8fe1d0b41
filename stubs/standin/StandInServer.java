// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in server: plain TCP (or TLSv1.2) on loopback, one daemon thread per connection.
 * The first frame of a connection is the login; then each request
 * {@code [total][taskSN][command][params]} gets one reply {@code [total][taskSN][errorCode][body]}
 * written in a single write + flush. Ints are little-endian ({@link Wire}).
 */
public final class StandInServer implements StandIn, Closeable {
    /** Largest frame accepted (the client sends at most a few MiB). */
    static final int MAX_FRAME = 64 << 20;

    private final Settings settings;
    private final Keys keys;
    private final ServerSocket server;
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger active = new AtomicInteger();
    private final long startupMillis;
    private final String passwd;
    private final boolean trace;
    private volatile boolean closed;

    /** Plain TCP. host null = 127.0.0.1; port 0 = a free port; settingsPath null = shipped standin.ini. */
    public static StandInServer start(String host, int port, String settingsPath) throws Exception {
        return start(host, port, Settings.load(settingsPath));
    }

    /** Plain TCP with settings already read (by {@link Settings#load}). */
    public static StandInServer start(String host, int port, Settings settings) throws Exception {
        return new StandInServer(host, port, settings, null, false);
    }

    /**
     * TLSv1.2 with the server key and certificate from a PKCS#12 file. If trustedCertPath is
     * given (DER or PEM, one or more certificates) the client must present a certificate trusted
     * by it; otherwise no client certificate is asked for.
     */
    public static StandInServer startTls(String host, int port, String settingsPath, String pkcs12Path,
            char[] pkcs12Password, String trustedCertPath) throws Exception {
        SSLContext ctx = tlsContext(pkcs12Path, pkcs12Password, trustedCertPath);
        return new StandInServer(host, port, Settings.load(settingsPath), ctx, trustedCertPath != null);
    }

    private StandInServer(String host, int port, Settings settings, SSLContext tls, boolean needClientAuth) throws Exception {
        long t0 = System.nanoTime();
        this.settings = settings;
        this.passwd = settings.get("Server", "loginpasswd", "11111111");
        this.trace = settings.getInt("Server", "trace", 0) != 0;
        this.keys = Keys.generate(settings);
        registerAll(handlers);
        ServerSocket ss;
        if (tls == null) {
            ss = new ServerSocket();
        } else {
            SSLServerSocket s = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
            s.setEnabledProtocols(new String[] {"TLSv1.2"});
            s.setNeedClientAuth(needClientAuth);
            ss = s;
        }
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(host == null ? "127.0.0.1" : host, port), 50);
        this.server = ss;
        this.startupMillis = (System.nanoTime() - t0) / 1000000;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "standin-accept-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Registers every command family. */
    public static void registerAll(Map<Integer, Handler> m) {
        BasicHandlers.register(m);
        CertHandlers.register(m);
        SignHandlers.register(m);
        CipherHandlers.register(m);
        P7Handlers.register(m);
        EnvelopeHandlers.register(m);
        UnionAppHandlers.register(m);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public Keys getKeys() {
        return keys;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public int getActiveConnections() {
        return active.get();
    }

    /** Time start() took (key generation + bind), in ms. */
    public long getStartupMillis() {
        return startupMillis;
    }

    /** Stops accepting and closes every open connection. */
    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
    }

    /** Runs one request through the dispatch map (also usable without a socket). */
    public Reply dispatch(Req req) {
        Handler h = handlers.get(req.command());
        if (h == null) {
            log(String.format("unknown command 0x%08X", req.command()));
            return Reply.error(StandInException.NOT_SUPPORTED);
        }
        try {
            Reply r = h.handle(req, this);
            return r == null ? Reply.ok() : r;
        } catch (StandInException e) {
            log(String.format("command 0x%08X -> %s", req.command(), e.getMessage()));
            return Reply.error(e.getCode());
        } catch (Throwable e) {
            log(String.format("command 0x%08X failed:", req.command()));
            e.printStackTrace();
            return Reply.error(StandInException.UNKNOWN);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e);
                }
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            }, "standin-conn-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        sockets.add(s);
        active.incrementAndGet();
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            boolean loggedIn = false;
            while (!closed) {
                byte[] head = new byte[4];
                if (!readOrEof(in, head)) {
                    return;
                }
                int total = Wire.getInt(head, 0);
                if (total < 12 || total > MAX_FRAME) {
                    log("bad frame length " + total + ", closing");
                    send(out, Reply.error(StandInException.INVALID_PARAMETERS).toFrame(0));
                    return;
                }
                byte[] frame = Arrays.copyOf(head, total);
                in.readFully(frame, 4, total - 4);
                int taskSN = Wire.getInt(frame, 4);
                int command = Wire.getInt(frame, 8);
                if (!loggedIn || Login.isLoginFrame(total, taskSN, command)) {
                    boolean ok = Login.check(frame, passwd);
                    if (trace || !ok) {
                        log("login (" + total + " bytes) " + (ok ? "accepted" : "refused"));
                    }
                    send(out, (ok ? Reply.ok() : Reply.error(StandInException.LOGIN_DENIED)).toFrame(0));
                    if (!ok) {
                        return;
                    }
                    loggedIn = true;
                    continue;
                }
                Reply r = dispatch(new Req(command, Arrays.copyOfRange(frame, 12, total)));
                if (trace) {
                    log(String.format("command 0x%08X taskSN %d -> 0x%08X", command, taskSN, r.code()));
                }
                send(out, r.toFrame(taskSN));
            }
        } catch (EOFException e) {
            // client went away mid-frame
        } catch (SocketException e) {
            // closed by either side
        } catch (IOException e) {
            if (!closed) {
                log("connection error: " + e);
            }
        } finally {
            active.decrementAndGet();
            sockets.remove(s);
            closeQuietly(s);
        }
    }

    private static void send(OutputStream out, byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    /** Reads exactly b.length bytes; false on a clean end of stream before the first byte. */
    private static boolean readOrEof(InputStream in, byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0) {
                if (n == 0) {
                    return false;
                }
                throw new EOFException();
            }
            n += r;
        }
        return true;
    }

    private static SSLContext tlsContext(String pkcs12Path, char[] password, String trustedCertPath) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(pkcs12Path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        TrustManagerFactory tmf = null;
        if (trustedCertPath != null) {
            KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
            ts.load(null, null);
            in = new FileInputStream(trustedCertPath);
            try {
                int i = 0;
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    ts.setCertificateEntry("trusted" + i++, c);
                }
            } finally {
                in.close();
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
        }
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return ctx;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    private static void log(String msg) {
        System.err.println("[standin] " + msg);
    }

    /**
     * {@code java standin.StandInServer [address [port [settings [certDir]]]]}: defaults
     * 127.0.0.1, 8008, shipped settings. Prints the port on stdout, optionally writes the
     * certificates to certDir, and runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8008;
        String settingsPath = args.length > 2 && !args[2].isEmpty() ? args[2] : null;
        StandInServer s = start(host, port, settingsPath);
        if (args.length > 3) {
            s.getKeys().writeCertificates(new File(args[3]));
        }
        log("listening on " + host + ":" + s.getPort() + ", settings " + s.getSettings().getSource()
                + ", containers " + s.getKeys().containerNames() + ", started in " + s.getStartupMillis() + " ms");
        System.out.println(s.getPort());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
