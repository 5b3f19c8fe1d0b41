/*
 * Describes one device endpoint on top of DeviceInfo and adds the login protocol that LoginRequest
 * reads to choose its message layout. The constructors that take no heartbeat derive one from the
 * two timeouts. Equality and hashing cover the protocol, index, address, port and password, but
 * not the timeouts or the heartbeat.
 */
package com.quatetix.device2.socket.beanV4;

import com.quatetix.net.bean.DeviceInfo;

import java.util.Arrays;

public class HSMInfo extends DeviceInfo {

    public static final int LOGIN_PROTOCOL_01 = 0x1000000;
    public static final int LOGIN_PROTOCOL_02 = 0x2000000;
    public static final int LOGIN_PROTOCOL_03 = 0x3000000;

    /**
     * Defaults to LOGIN_PROTOCOL_01, so an instance whose setter is never called logs in with the
     * first layout.
     */
    private Integer loginProtocol = LOGIN_PROTOCOL_01;

    /**
     * The heartbeat is one more than the larger timeout. For example, connectTimeout 5 and
     * serviceTimeout 10 give 11, and equal values of 10 also give 11 because the else branch is
     * taken.
     */
    public HSMInfo(String ip, int port, String passwd, int connectTimeout, int serviceTimeout) {
        super(ip, port, passwd, connectTimeout, serviceTimeout, connectTimeout > serviceTimeout ? connectTimeout + 1 : serviceTimeout + 1);
    }

    /**
     * Derives the heartbeat the same way as the constructor above, but also sets an index, which
     * equals and hashCode compare.
     */
    public HSMInfo(int index, String ip, int port, String passwd, int connectTimeout, int serviceTimeout) {
        super(index, ip, port, passwd, connectTimeout, serviceTimeout, connectTimeout > serviceTimeout ? connectTimeout + 1 : serviceTimeout + 1);
    }

    public HSMInfo(String ip, int port, String passwd, int connectTimeout, int serviceTimeout, int heartbeat) {
        super(ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
    }

    public HSMInfo(int index, String ip, int port, String passwd, int connectTimeout, int serviceTimeout, int heartbeat) {
        super(index, ip, port, passwd, connectTimeout, serviceTimeout, heartbeat);
    }

    public Integer getLoginProtocol() {
        return loginProtocol;
    }

    public void setLoginProtocol(Integer loginProtocol) {
        // Only the three LOGIN_PROTOCOL constants are accepted; any other value throws and leaves
        // the current protocol unchanged.
        if (loginProtocol != LOGIN_PROTOCOL_01 && loginProtocol != LOGIN_PROTOCOL_02 && loginProtocol != LOGIN_PROTOCOL_03) {
            throw new IllegalArgumentException("invalid login protocol : " + Integer.toString(0x10));
        }
        this.loginProtocol = loginProtocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HSMInfo hsmInfo = (HSMInfo) o;
        // Timeouts and heartbeat are not compared, so two instances that differ only in those are
        // equal.
        return (loginProtocol == null ? hsmInfo.loginProtocol == null : loginProtocol.equals(hsmInfo.loginProtocol)) && (getIndex() == null ? hsmInfo.getIndex() == null : getIndex().equals(hsmInfo.getIndex()))
                && (getIp() == null ? hsmInfo.getIp() == null : getIp().equals(hsmInfo.getIp()))
                && (getPort() == null ? hsmInfo.getPort() == null : getPort().equals(hsmInfo.getPort()))
                && (getPasswd() == null ? hsmInfo.getPasswd() == null : getPasswd().equals(hsmInfo.getPasswd()));
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hashes.
        return Arrays.hashCode(new Object[]{loginProtocol, getIndex(), getIp(), getPort(), getPasswd()});
    }

}
