/*
 * Builds and holds one process-wide SVSCrypto object, together with the NetPool of HSM socket
 * connections it depends on. Each of the three builders loads a Profile from a file path, a stream
 * or a string array. It turns each configured server into a socket-level HSMInfo with plain TCP or
 * TLS settings and hands that list to a NetPool whose factory creates one HSMSocket per device.
 * The builders share the static instance and hsmPool fields and use double-checked locking on the
 * class object. Only the first successful call builds anything, and later calls return the same
 * object whatever their arguments. releaseInstance closes the pool and the logger's handlers and
 * clears the instance, so the next builder call starts again.
 */
package com.quatetix.svs;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.socket.bean.HSMInfo;
import com.quatetix.device2.socket.beanV4.HSMSocket;
import com.quatetix.net.DeviceSocketFactory;
import com.quatetix.net.NetPool;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.log.ConsoleLogger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.quatetix.net.pool.socket.DeviceSocketBasic;
import com.quatetix.svs.util.ConfigPath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 提供构建服务器实例的工厂方法。
 */
public class SVSFactory {
    /**
     * 日志工具
     */
    private static Logger logger = GlobalData.log;
    /**
     * 对象实例
     */
    private static volatile SVSCrypto instance = null;
    /**
     * 连接池
     */
    private static NetPool hsmPool = null;

    /**
     * 创建SVSCrypto对象
     *
     * @param configFilePath 配置文件路径
     * @return SVSCrypto对象
     * @throws SVSException 初始化失败时抛出
     */
    public static SVSCrypto getInstance(String configFilePath) throws SVSException {

        // Unsynchronised fast path: once an instance exists, configFilePath is ignored and the
        // existing object is returned, even if a different path is passed.
        if (instance == null) {
            // Locking on the class object serialises this builder with getInstanceByStream,
            // getInstanceFromParas and releaseInstance, which all take the same lock.
            synchronized (SVSFactory.class) {
                // Checked again inside the lock because another thread may have finished building
                // between the first check and getting the lock; instance being volatile makes that
                // write visible here.
                if (instance == null) {
                    try {
                        // getInstance() with no arguments always arrives here with null, so the
                        // path comes from ConfigPath.findConfigFilePath.
                        if (configFilePath == null) // 为null 则查找默认的配置文件路径
                            configFilePath = ConfigPath.findConfigFilePath();
                        if (configFilePath == null) {
                            // Thrown inside the try, so one of the catch blocks below catches it
                            // and rethrows it wrapped in a second SVSException carrying the
                            // initialisation failure message.
                            throw new SVSException("配置文件没找到");
                        }

                        Profile config = new Profile();
                        config.loadConfig(configFilePath);
                        List<HSMInfo> serverList = config.getServer();//获取配置信息

                        // The list is pre-filled with null slots so that servers can be placed
                        // with set() at positions matching their ids; the capacity of 100 only
                        // sizes the backing array.
                        List<com.quatetix.device2.socket.beanV4.HSMInfo> socketServerList = new ArrayList<com.quatetix.device2.socket.beanV4.HSMInfo>(
                                100);
                        // i runs from 0 through 100 inclusive, giving 101 entries; with two
                        // configured servers, indices 1 and 2 hold them and the other 99 stay
                        // null.
                        for (int i = 0; i <= 100; i++) {
                            socketServerList
                                    .add(null);
                        }
                        // count starts at 1, so index 0 is never filled and each server's id
                        // equals its list index.
                        int count = 1;
                        // More than 100 servers makes set(101, ...) throw
                        // IndexOutOfBoundsException, which the RuntimeException catch reports as
                        // an SVSException.
                        for (HSMInfo hi : serverList) {
                            // Connect and service timeouts are single profile values shared by
                            // every server; only address, port and connect password vary per
                            // server.
                            com.quatetix.device2.socket.beanV4.HSMInfo socketServer = new com.quatetix.device2.socket.beanV4.HSMInfo(
                                    count, hi.getIp(), hi.getPort(), hi.getConnectPwd(),
                                    config.getConnectTimeout(), config.getServiceTimeout());//构造分组数据

                            // Any protocol other than "tcp", compared without case, turns SSL on:
                            // "TCP" stays plain, while "ssl" or "tls" both enable TLS. A null
                            // protocol throws NullPointerException here, which the
                            // RuntimeException catch wraps.
                            socketServer.setSsl(!config.getProtocol().equalsIgnoreCase(
                                    "tcp"));
                            if (!config.getProtocol().equalsIgnoreCase(
                                    "tcp")) { //如果协议不是tcp，则会执行以下代码 ssl协议设置
                                // For TLS, the providers, manager types and the TLSv1.2 protocol
                                // are fixed in code; only store paths, the key store password and
                                // the cipher suite filters come from the profile.
                                socketServer.setJceProvider("SUN");
                                socketServer.setJsseProvider("SunJSSE");
                                socketServer.setKeyManagerType("SunX509");
                                socketServer.setTrustManagerType("SunX509");
                                socketServer.setProtocol("TLSv1.2");

                                socketServer.setKeyStore(config.getKeystorePath());
                                socketServer.setKeyStorePassword(config
                                        .getKeystorePassword());
                                // The key store type is fixed as PKCS12 and the trust store type
                                // as X509; the profile cannot change either.
                                socketServer.setKeyStoreType("PKCS12");
                                socketServer.setTrustKeyStore(config.getTrustKeystorePath());
                                socketServer.setTrustKeyStoreType("X509");
                                socketServer.setIncludeCipherSuiteFilter(config
                                        .getIncludeCipherSuiteFilter());
                                socketServer.setExcludeCipherSuiteFilter(config
                                        .getExcludeCipherSuiteFilter());
                            }
                            // Pool size is also one profile value applied to each server.
                            socketServer.setPoolSize(config.getConnectPoolSize());
                            socketServerList.set(count,
                                    socketServer);//构造好一组服务器信息，存入列表中
                            count++;
                        }

                        // All 101 entries, null placeholders included, are copied into the
                        // DeviceInfo list given to the pool; the copy widens the element type from
                        // the socket HSMInfo to DeviceInfo.
                        List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>(
                                socketServerList.size());
                        deviceInfos.addAll(socketServerList);

                        // The pool calls this factory whenever it needs a socket for a device, so
                        // every connection it opens is an HSMSocket built from that device's
                        // settings.
                        hsmPool = new NetPool(true, deviceInfos,
                                new DeviceSocketFactory() {
                                    //回调函数重写了构造socket对象
                                    @Override
                                    public DeviceSocketBasic createDeviceSocket(
                                            DeviceInfo deviceInfo
                                    ) {
                                        return new HSMSocket(deviceInfo);
                                    }
                                });// 创建连接池

                        // instance is assigned last, so a failure at any earlier step leaves it
                        // null and the next call retries from scratch. Because the field is
                        // volatile, a thread that sees it non-null also sees the hsmPool written
                        // before it.
                        instance = new CryptoImpl();
                    } catch (RuntimeException re) { // 对运行异常的捕获
                        // Runtime exceptions are logged at SEVERE with their stack trace and
                        // rethrown as SVSException with the cause attached, so callers only see
                        // SVSException.
                        logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: "
                                + re.getMessage(), re);
                        throw new SVSException("签名验证服务器初始化连接失败: "
                                + re.getMessage(), re);
                    } catch (Exception e) { // 对运行异常以外异常的捕获
                        // Checked exceptions get the same treatment, with the same message prefix.
                        logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: "
                                + e.getMessage(), e);
                        throw new SVSException("签名验证服务器初始化连接失败: "
                                + e.getMessage(), e);
                    }
                }
            }
        }
        // Returns the object built by this call or by an earlier call of any of the three
        // builders.
        return instance;
    }

    /**
     * 创建SVSCrypto对象
     *
     * @param configInputStream 配置文件输入流
     * @return SVSCrypto对象
     * @throws SVSException 初始化失败时抛出
     */
    public static SVSCrypto getInstanceByStream(InputStream configInputStream) throws SVSException {
        //单例模式
        if (instance == null) {
            // Same check-lock-check as getInstance(String); when an instance already exists, the
            // stream is neither checked nor read.
            synchronized (SVSFactory.class) {
                if (instance == null) {
                    try {
                        // This check runs only when no instance exists, so a null stream is
                        // accepted without error once one is built; otherwise the SVSException
                        // thrown here is wrapped again by the catches below.
                        if (configInputStream == null) {
                            throw new SVSException("Configuration input stream is null");
                        }

                        Profile config = new Profile();
                        // This method never closes the stream; whether loadConfig does is up to
                        // Profile, so the caller should treat it as still owned.
                        config.loadConfig(configInputStream);

                        List<HSMInfo> serverList = config.getServer();//获取配置信息

                        // From here to the pool creation the steps match getInstance(String): 101
                        // slots, ids from 1, at most 100 servers, TLS unless the protocol is
                        // "tcp".
                        List<com.quatetix.device2.socket.beanV4.HSMInfo> socketServerList = new ArrayList<com.quatetix.device2.socket.beanV4.HSMInfo>(
                                100);
                        for (int i = 0; i <= 100; i++) {
                            socketServerList
                                    .add(null);
                        }
                        int count = 1;
                        for (HSMInfo hi : serverList) {
                            com.quatetix.device2.socket.beanV4.HSMInfo socketServer = new com.quatetix.device2.socket.beanV4.HSMInfo(
                                    count, hi.getIp(), hi.getPort(), hi.getConnectPwd(),
                                    config.getConnectTimeout(), config.getServiceTimeout());//构造分组数据

                            socketServer.setSsl(!config.getProtocol().equalsIgnoreCase(
                                    "tcp"));
                            if (!config.getProtocol().equalsIgnoreCase(
                                    "tcp")) { //如果协议不是tcp，则会执行以下代码 ssl协议设置
                                socketServer.setJceProvider("SUN");
                                socketServer.setJsseProvider("SunJSSE");
                                socketServer.setKeyManagerType("SunX509");
                                socketServer.setTrustManagerType("SunX509");
                                socketServer.setProtocol("TLSv1.2");

                                socketServer.setKeyStore(config.getKeystorePath());
                                socketServer.setKeyStorePassword(config
                                        .getKeystorePassword());
                                socketServer.setKeyStoreType("PKCS12");
                                socketServer.setTrustKeyStore(config.getTrustKeystorePath());
                                socketServer.setTrustKeyStoreType("X509");
                                socketServer.setIncludeCipherSuiteFilter(config
                                        .getIncludeCipherSuiteFilter());
                                socketServer.setExcludeCipherSuiteFilter(config
                                        .getExcludeCipherSuiteFilter());
                            }
                            socketServer.setPoolSize(config.getConnectPoolSize());
                            socketServerList.set(count,
                                    socketServer);//构造好一组服务器信息，存入列表中
                            count++;
                        }

                        List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>(
                                socketServerList.size());
                        deviceInfos.addAll(socketServerList);

                        // Overwrites any hsmPool reference left by an earlier build that
                        // releaseInstance cleared.
                        hsmPool = new NetPool(true, deviceInfos,
                                new DeviceSocketFactory() {
                                    //回调函数重写了构造socket对象
                                    @Override
                                    public DeviceSocketBasic createDeviceSocket(
                                            DeviceInfo deviceInfo
                                    ) {
                                        return new HSMSocket(deviceInfo);
                                    }
                                });// 创建连接池

                        // Assigned only after the pool exists, for the same retry and visibility
                        // reasons as in getInstance(String).
                        instance = new CryptoImpl();
                    } catch (RuntimeException re) { // 对运行异常的捕获
                        logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: "
                                + re.getMessage(), re);
                        throw new SVSException("签名验证服务器初始化连接失败: "
                                + re.getMessage(), re);
                    } catch (Exception e) { // 对运行异常以外异常的捕获
                        logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: "
                                + e.getMessage(), e);
                        throw new SVSException("签名验证服务器初始化连接失败: "
                                + e.getMessage(), e);
                    }
                }
            }
        }
        // Returns the shared object, which may have been built from a file or parameters rather
        // than this stream.
        return instance;
    }

    /**
     * 销毁对象，并且释放连接池的Socket，释放日志资源
     *
     * @return 始终返回true
     * @throws SVSException SVSException
     */
    public static boolean releaseInstance() throws SVSException {
        // With no instance this does nothing and still returns true, so a second call just returns
        // true.
        if (instance != null) {
            synchronized (SVSFactory.class) {
                // hsmPool is set before instance in every builder, so it is non-null here; the
                // field itself is left in place and replaced by the next builder call.
                if (instance != null) {
                    // 释放连接池

                    hsmPool.getDevicePool().closePool();//关闭所有连接
                    // 释放日志资源
                    Handler[] handlers =
                            logger.getHandlers();
                    // Each handler is detached from the shared GlobalData logger and then closed,
                    // leaving the logger with no handlers.
                    for (Handler handler : handlers) {
                        logger
                                .removeHandler(handler);
                        handler.close();
                    }
                    // Profile's init-log flag is reset along with the handlers, before instance is
                    // cleared.
                    Profile.setInitLogFlag(
                            false);
                    // 销毁对象实例
                    instance = null;
                }
            }
        }
        // The result is constant; failures from closePool or handler close propagate instead of
        // producing false.
        return true;
    }

    /**
     * 创建服务器实例。
     *
     * @return 服务器实例。
     * @throws SVSException 当初始化出现错误时抛出此异常。
     */
    public static SVSCrypto getInstance() throws SVSException {
        // Delegates with a null path, so the file is located by ConfigPath.findConfigFilePath
        // unless an instance already exists.
        return SVSFactory.getInstance(null);
    }

    /**
     * 创建SVSCrypto对象
     *
     * @param svsParas 配置参数
     * @return SVSCrypto对象
     * @throws SVSException 初始化失败时抛出
     */
    public static SVSCrypto getInstanceFromParas(String[] svsParas) throws SVSException {

        //单例模式
        if (instance == null) {
            // Same class lock as the other builders, so only one of them can build at a time.
            synchronized (SVSFactory.class) {
                // Rechecked under the lock; when an instance exists, svsParas is ignored entirely.
                if (instance == null) {
                    try {
                        Profile config = new Profile();
                        // Values come from a string array instead of a file; how entries are laid
                        // out is decided by Profile.loadConfigFromParas.
                        config.loadConfigFromParas(svsParas);//从字符串数组中获取数据
                        List<HSMInfo> serverList = config.getServer();

                        List<com.quatetix.device2.socket.beanV4.HSMInfo> socketServerList = new ArrayList<com.quatetix.device2.socket.beanV4.HSMInfo>(
                                100);
                        // Same 101-slot layout as the other builders: index 0 and every slot after
                        // the last server stay null.
                        for (int i = 0; i <= 100; i++) {
                            socketServerList
                                    .add(null);
                        }
                        int count = 1;
                        for (HSMInfo hi : serverList) {
                            com.quatetix.device2.socket.beanV4.HSMInfo socketServer = new com.quatetix.device2.socket.beanV4.HSMInfo(
                                    count, hi.getIp(), hi.getPort(), hi.getConnectPwd(),
                                    config.getConnectTimeout(), config.getServiceTimeout());//构造分组数据
                            // Same rule as elsewhere: anything but "tcp", ignoring case, switches
                            // the socket to TLS with fixed providers and store types.
                            socketServer.setSsl(!config.getProtocol().equalsIgnoreCase(
                                    "tcp"));//判断一下是否是tcp，不是的话走ssl协议
                            if (!config.getProtocol().equalsIgnoreCase(
                                    "tcp")) { // 不是tcp就是ssl，if执行方法体
                                socketServer.setJceProvider("SUN");
                                socketServer.setJsseProvider("SunJSSE");
                                socketServer.setKeyManagerType("SunX509");
                                socketServer.setTrustManagerType("SunX509");
                                socketServer.setProtocol("TLSv1.2");

                                socketServer.setKeyStore(config.getKeystorePath());
                                socketServer.setKeyStorePassword(config
                                        .getKeystorePassword());
                                socketServer.setKeyStoreType("PKCS12");
                                socketServer.setTrustKeyStore(config.getTrustKeystorePath());
                                socketServer.setTrustKeyStoreType("X509");
                                socketServer.setIncludeCipherSuiteFilter(config
                                        .getIncludeCipherSuiteFilter());
                                socketServer.setExcludeCipherSuiteFilter(config
                                        .getExcludeCipherSuiteFilter());
                            }
                            socketServer.setPoolSize(config.getConnectPoolSize());
                            // Ids start at 1 and match list positions, so a 101st server fails
                            // with IndexOutOfBoundsException.
                            socketServerList.set(count,
                                    socketServer);//构造好一组服务器信息，存入列表中
                            count++;
                        }

                        List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>(
                                socketServerList.size());
                        deviceInfos.addAll(socketServerList);

                        // The pool gets the full list, null slots included, and builds an
                        // HSMSocket per device through the factory.
                        hsmPool = new NetPool(true, deviceInfos,
                                new DeviceSocketFactory() {

                                    @Override
                                    public DeviceSocketBasic createDeviceSocket(
                                            DeviceInfo deviceInfo
                                    ) {
                                        return new HSMSocket(deviceInfo);
                                    }
                                });// 创建连接池

                        // Only this builder hands the shared logger to ConsoleLogger, and it does
                        // so after instance is assigned.
                        instance = new CryptoImpl();

                        //设置日志的类使用自定义的根日志配置
                        ConsoleLogger.setLogger(logger);
                    } catch (RuntimeException re) { // 对运行异常的捕获
                        // Runtime failures are logged and wrapped in SVSException like in the
                        // other builders.
                        logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: "
                                + re.getMessage(), re);
                        throw new SVSException("签名验证服务器初始化连接失败: "
                                + re.getMessage(), re);
                    } catch (Exception e) { // 对运行异常以外异常的捕获
                        logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: "
                                + e.getMessage(), e);
                        throw new SVSException("签名验证服务器初始化连接失败: "
                                + e.getMessage(), e);
                    }
                }
            }
        }
        // Returns the shared object, whichever builder created it.
        return instance;
    }

    /**
     * Returns the pool from the last successful build, or null before any; after releaseInstance
     * it returns that same pool object, now closed.
     */
    public static NetPool getHsmPool() {
        return hsmPool;
    }

}
