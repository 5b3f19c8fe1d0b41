/*
 * Holds one client connection to an HSM at a given IP and port, as plain TCP or as TLS when the
 * profile's protocol is "ssl". login() gets an unconnected socket from createSocket() and connects
 * it with the configured timeouts. If that connect fails, it retries once with a one-second
 * connect timeout. It then sends a login request through sendAndReceive() and sets status to 0
 * only when the reply's error code is 0. Before each write, sendAndReceive() checks the connection
 * and calls repair(), which is close() then login(), if the socket is missing, closed or
 * unconnected, or if unread bytes are waiting. The socket, in and out fields are filled by login()
 * and nulled by close().
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.bean.HSMInfo;
import com.quatetix.device2.socket.bean.ReqLogin;
import com.quatetix.device2.socket.bean.RespHeader;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.device2.socket.bean.SResponse;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * A socket connection to a hsm, plain or over SSL
 * 
 */
public class HSMSocket implements HandshakeCompletedListener {

    /**
     * Shared logger taken from GlobalData; every method here logs through it.
     */
    private Logger logger = GlobalData.log;

    /**
     * ip address of hsm
     */
    private String ip;

    /**
     * port of hsm
     */
    private int port;

    /**
     * hsm password
     */
    private String passwd;

    /**
     * 
     * connection timeout
     * 
     */
    private int connectTimeout;

    /**
     * service timeout
     */
    private int serviceTimeout;

    /**
     * Starts at 1 and is set to 0 by a successful login(). RepairPool keeps repairing while this
     * is 1 and reports "removed" when it is 3. It is volatile so a value set on one thread is seen
     * by a repair thread polling getStatus().
     */
    private volatile int status = 1;

    /**
     * Connection built by login() and set to null by close(); sendAndReceive() checks it for null
     * before use.
     */
    private Socket socket;

    /**
     * Output stream of the current socket; replaced by login() and nulled by close().
     */
    private OutputStream out;

    /**
     * Input stream of the current socket; sendAndReceive() reads each reply from it.
     */
    private InputStream in;

    /**
     * True only when the profile protocol equals "ssl"; createSocket() then builds an SSLSocket
     * instead of a plain Socket.
     */
    private boolean ssl = false;

    /**
     * Passed to TLSManagers; a value of 1 also makes createSocket() decrypt the keystore password
     * with ReqLogin.decPasswd first.
     */
    private int sslMode = 0;

    /**
     * createSocket() refuses any value other than 0.
     */
    private int sslAlgorithm = 0;

    /**
     * The only protocol enabled on the SSL socket; neither constructor changes it.
     */
    private String protocol = "TLSv1.2";

    /**
     * Keystore path from the profile; passed with its type and password to TLSManagers.
     */
    private String keyStore = null;

    /**
     * Stored as given by the profile and decrypted only when sslMode is 1.
     */
    private String keyStorePassword = null;

    /**
     * Neither constructor sets this, so the pkcs12 default is always passed on.
     */
    private String keyStoreType = "pkcs12";

    /**
     * Trust store path from the profile, paired with trustKeyStoreType when building the SSL
     * context.
     */
    private String trustKeyStore = null;

    /**
     * Neither constructor sets this, so the jks default is always used.
     */
    private String trustKeyStoreType = "jks";

    /**
     * Regular expression that a supported cipher suite's whole name must match to be kept; null or
     * empty means no include filtering.
     */
    private String includeCipherSuiteFilter = null;

    /**
     * Regular expression whose whole-name matches are dropped from the kept suites; null or empty
     * means no exclude filtering.
     */
    private String excludeCipherSuiteFilter = null;

    public void setIndexOfSession(int indexOfSession) {
        this.indexOfSession = indexOfSession;
    }

    /**
     * Set to 1 by the plain constructor and to the caller's value by the profile constructor; this
     * class only stores and returns it.
     */
    private int indexOfSession = 0;

    /**
     * Get the ip address of hsm
     * 
     * @return
     */
    public String getIp() {
        return ip;
    }

    /**
     * Get the hsm socket status
     * 
     * @return
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the hsm socket status
     * 
     * @param status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Get the timeout for connecting hsm.
     * 
     * @return
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Get the Logger
     * 
     * @return
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Get the port of the hsm
     * 
     * @return
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the password of the hsm
     * 
     * @return
     */
    public String getPasswd() {
        return passwd;
    }

    /**
     * Get the service timeout of the hsm
     * 
     * @return
     */
    public int getServiceTimeout() {
        return serviceTimeout;
    }

    /**
     * Get the hsm socket
     * 
     * @return
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Get the output stream of the hsm socket.
     * 
     * @return
     */
    public OutputStream getOut() {
        return out;
    }

    /**
     * Get the input stream of the hsm socket.
     * 
     * @return
     */
    public InputStream getIn() {
        return in;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getTrustKeyStore() {
        return trustKeyStore;
    }

    public String getTrustKeyStoreType() {
        return trustKeyStoreType;
    }

    /**
     * The constructor
     * 
     * @param ip
     * @param passwd
     * @param port
     * @param connectTimeout
     * @param serviceTimeout
     */
    public HSMSocket(String ip, String passwd, int port, int connectTimeout, int serviceTimeout) {
        this.ip = ip;
        this.passwd = passwd;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.serviceTimeout = serviceTimeout;
        // This constructor always gives plain TCP and leaves the keystore and cipher filters
        // unset. Unlike the profile constructor, it does not reject an empty password.
        this.ssl = false;
        this.indexOfSession = 1;
    }

    /**
     * The construtor
     * 
     * @param profile
     * @param hsmInfo
     * @param indexOfSession
     */
    public HSMSocket(Profile profile, HSMInfo hsmInfo, int indexOfSession) {
        this.ip = hsmInfo.getIp();
        this.passwd = hsmInfo.getConnectPwd();
        // A password that is empty after trimming, such as "  ", fails here, before any connection
        // is tried.
        if (passwd == null || passwd.trim().length() == 0)
            throw new RuntimeException("HSM password cannot be null");
        this.port = hsmInfo.getPort();
        this.connectTimeout = profile.getConnectTimeout();
        this.serviceTimeout = profile.getServiceTimeout();
        // The comparison is exact and case-sensitive, so "SSL" leaves the connection as plain TCP.
        this.ssl = profile.getProtocol().equals("ssl");
        this.sslMode = profile.getSslMode();
        this.sslAlgorithm = profile.getSslAlgorithm();
        this.keyStore = profile.getKeystorePath();
        this.keyStorePassword = profile.getKeystorePassword();
        this.trustKeyStore = profile.getTrustKeystorePath();
        this.includeCipherSuiteFilter = profile.getIncludeCipherSuiteFilter();
        this.excludeCipherSuiteFilter = profile.getExcludeCipherSuiteFilter();

        this.indexOfSession = indexOfSession;
    }

    public int getIndexOfSession() {
        return this.indexOfSession;
    }

    /**
     * Repair the hsm socket.
     * 
     * @param threadid
     * @throws HSMSocketException
     */
    public void repair(long threadid) throws HSMSocketException {
        logger.info("-> repair()...");
        // close() first, so login() starts from null fields. When login() fails it closes again,
        // leaving socket, in and out null for the next caller.
        close();
        login();
        logger.info("<- repair() end");
    }

    /**
     * Send and receive the response.
     * 
     * @param command
     * @return
     * @throws HSMSocketException
     */
    public Response sendAndReceive(byte[] command) throws HSMSocketException {
        logger.info("-> sendAndReceive()...");
        // Bytes waiting before the write would be read as this command's reply, so they force a
        // repair. If available() throws, for example because in is null, doRepair stays false, and
        // the null socket check below still leads to a repair.
        boolean doRepair = false;
        try {
            if (in.available() > 0)
                doRepair = true;
        } catch (Exception e) {
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> doReapir=" + doRepair);
            logger.fine("=> socket.isClosed()=" + (socket == null ? null : socket.isClosed()));
            logger.fine("=> socket.isConnected()=" + (socket == null ? null : socket.isConnected()));
        }
        // If the repair cannot reconnect, its HSMSocketException leaves this method before
        // anything is written.
        if (doRepair || socket == null || socket.isClosed() || !socket.isConnected()) {
            repair(Thread.currentThread().getId());
        }
        try {
            // A write failure is wrapped and thrown without any repair here; the next call's
            // checks decide whether to reconnect.
            out.write(command);
            out.flush();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Write command to out error", e);
            }
            throw new HSMSocketException("Send command failed[ " + e.getMessage() + " ]", e);
        }

        // Collects the 12 header bytes and then the body, so Response receives the whole reply,
        // header included.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        RespHeader header = null;
        int retLen = 0;
        try {
            // Every reply starts with a 12-byte header, read until complete; end of stream before
            // all 12 bytes fails the call.
            byte[] buf = new byte[12];
            retLen = SResponse.readAll(in, buf);
            if (buf.length != retLen) {
                throw new HSMSocketException("Read return header error,retLen=" + retLen);
            }
            outStream.write(buf);

            header = new RespHeader(buf);
            // The total length counts the header itself. Example: a total of 100 leaves 88 body
            // bytes, read with an 88-byte buffer; a total of 120012 leaves 120000, read through a
            // 51200-byte buffer until none remain, never past the reply's end.
            int iLeftLen = header.getTotalLength() - header.size();
            // A total length below 12 gives a negative array size; the resulting runtime exception
            // is wrapped by the catch below. A total of exactly 12 gives an empty buffer and skips
            // the loop.
            buf = new byte[iLeftLen > 51200 ? 51200 : iLeftLen];
            while (iLeftLen > 0) {
                retLen = in.read(buf, 0, Math.min(buf.length, iLeftLen));
                // -1 means the stream ended before the length announced in the header had arrived.
                if (retLen == -1) {
                    throw new HSMSocketException("Read response error");
                }
                outStream.write(buf, 0, retLen);

                iLeftLen -= retLen;
            }

        } catch (RuntimeException e) {
            // Between them, the two catches also wrap the HSMSocketExceptions thrown above,
            // nesting their messages. They also wrap the SocketTimeoutException raised when a read
            // waits longer than serviceTimeout.
            throw new HSMSocketException("Read return response failed[ " + e.getMessage() + " ]", e);
        } catch (Exception e) {
            throw new HSMSocketException("Read return response failed[ " + e.getMessage() + " ]", e);
        }
        byte[] outBuffer = outStream.toByteArray();
        logger.info("<- sendAndReceive() end");
        return new Response(outBuffer);
    }

    /**
     * Login the hsm
     * 
     * @throws HSMSocketException
     */
    public void login() throws HSMSocketException {
        logger.info("-> login()...");
        logger.fine("=> ip=" + ip);
        logger.fine("=> port=" + port);
        logger.fine("=> status=" + status);
        logger.fine("=> connectTimeout=" + connectTimeout);
        logger.fine("=> serviceTimeout=" + serviceTimeout);
        ReqLogin reqLogin = new ReqLogin();
        try {
            // The password is turned into bytes with the JVM's default charset, so a password with
            // non-ASCII characters can encode differently on different hosts.
            reqLogin.setConnectPwd(passwd.getBytes(Charset.defaultCharset()));
        } catch (CryptoException e) {
            logger.log(Level.SEVERE, e.getMessage());
            throw new HSMSocketException(e.getMessage(), e);
        }
        Response response = null;
        // The login request is encoded before any socket exists, so an encoding failure leaves no
        // connection open.
        byte[] sendBuffer = reqLogin.encode();
        try {
            socket = createSocket();

            // Uses the same 51200 as the largest chunk sendAndReceive() reads at once.
            socket.setReceiveBufferSize(51200);
            socket.setSendBufferSize(51200);
            socket.setTcpNoDelay(true);
            // Timeouts are held in seconds; a connectTimeout of 5 becomes 5000 ms. Under the
            // Socket API, 0 means wait without limit.
            socket.connect(new InetSocketAddress(ip, port), (connectTimeout * 1000));
            // This read timeout applies to every read() in sendAndReceive(); 0 disables it.
            socket.setSoTimeout(serviceTimeout * 1000);
            socket.setKeepAlive(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            // Releases whatever the first attempt left open, and nulls the fields before the
            // retry.
            close();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "The first connection to hsm failed, try again...", e);
            }
            // retry once with a 1 second connect timeout
            Socket newsocket = null;
            InputStream newin = null;
            OutputStream newout = null;
            try {
                newsocket = createSocket();
                // The retry uses 16384-byte buffers rather than the 51200 of the first attempt.
                newsocket.setReceiveBufferSize(16384);
                newsocket.setSendBufferSize(16384);
                newsocket.setTcpNoDelay(true);
                // The retry's connect timeout is fixed at 1000 ms, whatever connectTimeout is.
                newsocket.connect(new InetSocketAddress(ip, port), 1000);
                newsocket.setSoTimeout(serviceTimeout * 1000);
                newsocket.setKeepAlive(true);
                newin = newsocket.getInputStream();
                newout = newsocket.getOutputStream();
            } catch (IOException e1) {
                // Closes only the retry's own objects; the fields are already null from close()
                // above.
                try {
                    if (newin != null)
                        newin.close();
                    if (newsocket != null)
                        newsocket.close();
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Try to connect to hsm failed again:" + ex.getMessage(), ex);
                }
                logger.log(Level.SEVERE, "Try to connect to hsm failed again;thread=" + Thread.currentThread().getName()
                    + Thread.currentThread().getId(), e1);
                throw new HSMSocketException("Try to connect to hsm failed again failed[ " + e1.getMessage() + " ]",
                    e1);
            }
            // The fields are replaced only after every step of the retry has succeeded.
            socket = newsocket;
            in = newin;
            out = newout;
        }
        try {
            // The socket is connected at this point, so sendAndReceive() takes its repair path
            // only if bytes are already waiting.
            response = sendAndReceive(sendBuffer);
        } catch (HSMSocketException e) {
            close();
            String errInfo = "Send login request failed--" + e.getMessage();
            logger.log(Level.SEVERE, errInfo);
            throw new HSMSocketException(errInfo, e);
        }
        // A non-zero error code means the HSM refused the login. The connection is closed, status
        // keeps its old value, and toString() now reports only IP and port.
        if (response.getErrorCode() != 0) {
            close();
            String errInfo = "Socket[" + this + "] return [" + response.getErrorInfo() + "]";
            logger.log(Level.SEVERE, errInfo);
            throw new HSMSocketException(errInfo);
        }
        // Only here does status become 0, which is what RepairPool's reconnect loop waits for.
        status = 0;
        logger.info("<- login() end");
    }

    /**
     * Close the socket
     */
    public void close() {
        logger.info("-> close()...");
        // Any exception is logged rather than thrown, so callers such as repair() and login()'s
        // failure paths carry on after calling this.
        try {
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "HSMSocket close:" + e.getMessage(), e);
        }
        logger.info("<- close() end");
    }

    /**
     * Returns an unconnected socket; login() sets its options and connects it.
     */
    private Socket createSocket() throws HSMSocketException {
        Socket socket = null;
        if (ssl) {
            try {
                // This exception is raised inside the try, so the catch below wraps it again
                // inside "Create SSLSocket error".
                if (sslAlgorithm != 0) {
                    throw new HSMSocketException("不支持的认证算法 :sslAlgorithm=" + sslAlgorithm);
                }
                String keyStorePasswordDec = null;
                // For any sslMode other than 1, a null keystore password is passed on.
                if (sslMode == 1) {
                    keyStorePasswordDec = ReqLogin.decPasswd(keyStorePassword);
                }
                SSLContext context =
                    TLSManagers.getSSLContext(this.sslMode, this.protocol, this.keyStoreType, this.keyStore,
                        keyStorePasswordDec, this.trustKeyStoreType, this.trustKeyStore, null);
                SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket();
                // Restricts the handshake to the configured protocol, TLSv1.2 unless the field is
                // changed.
                sslSocket.setEnabledProtocols(new String[] {this.protocol});
                ArrayList<String> enableCipherSuiteList = new ArrayList<String>();
                String[] cipherSuites = sslSocket.getSupportedCipherSuites();
                // Keeps only supported suites whose full name matches the include pattern, since
                // Pattern.matches needs a whole-string match. For example, "TLS_ECDHE_.*" keeps
                // suites starting with that prefix, while a bare "ECDHE" matches none.
                if (includeCipherSuiteFilter != null && !includeCipherSuiteFilter.equals("")) {
                    for (String cipherSuite : cipherSuites)
                        if (isMatch(includeCipherSuiteFilter, cipherSuite))
                            enableCipherSuiteList.add(cipherSuite);
                    // Narrowing cipherSuites here makes the exclude step work on the included
                    // suites rather than on every supported one.
                    cipherSuites = enableCipherSuiteList.toArray(new String[0]);
                }
                // With an exclude pattern such as ".*_CBC_.*", the list is rebuilt from the
                // current suites minus those matching it.
                if (excludeCipherSuiteFilter != null && !excludeCipherSuiteFilter.equals("")) {
                    enableCipherSuiteList.clear();
                    for (String cipherSuite : cipherSuites)
                        if (!isMatch(excludeCipherSuiteFilter, cipherSuite))
                            enableCipherSuiteList.add(cipherSuite);

                }
                // An empty list, either because no filter was set or because the filters removed
                // everything, leaves the provider's default suites enabled.
                if (!enableCipherSuiteList.isEmpty())
                    sslSocket.setEnabledCipherSuites(enableCipherSuiteList.toArray(new String[0]));

                socket = sslSocket;
            } catch (Exception e) {
                // Failures from TLSManagers, from an invalid filter regex (PatternSyntaxException)
                // or from socket creation all surface as HSMSocketException.
                throw new HSMSocketException("Create SSLSocket error :" + e.getMessage(), e);
            }
        } else {
            socket = new Socket();
        }
        return socket;
    }

    /**
     * Whole-string match: the pattern must cover the entire cipher suite name.
     */
    private boolean isMatch(String pattern, String cipherSuite) {
        return Pattern.matches(pattern, cipherSuite);
    }

    /**
     * Logs the negotiated protocol and suite and the first certificate of each chain, only when
     * INFO is enabled. An unverified peer is logged as severe instead of being thrown.
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        if (logger.isLoggable(Level.INFO)) {
            try {
                logger.info("Use SSL protocol is " + event.getSession().getProtocol());
                logger.info("Use SSL cipher suite is " + event.getSession().getCipherSuite());
                X509Certificate serverCert = (X509Certificate) event.getPeerCertificates()[0];
                logger.info("Server certificate issuer is " + serverCert.getIssuerDN());
                logger.info("Server certificate subject is " + serverCert.getSubjectDN());
                X509Certificate clientCert = (X509Certificate) event.getLocalCertificates()[0];
                logger.info("Client certificate issuer is " + clientCert.getIssuerDN());
                logger.info("Client certificate subject is " + clientCert.getSubjectDN());

            } catch (SSLPeerUnverifiedException e) {
                if (logger.isLoggable(Level.SEVERE))
                    logger.severe("Get Server certifiacte error: " + e.getMessage());
            }

        }
    }

    public void checkState() {
    }

    /**
     * Shows IP and port when no socket exists, before login() or after close(); otherwise uses the
     * socket's own description. login() puts this text into its error message.
     */
    @Override
    public String toString() {
        if (this.socket == null)
            return "[IP=" + ip + ",Port=" + port + "]";
        return this.socket.toString();
    }
}
