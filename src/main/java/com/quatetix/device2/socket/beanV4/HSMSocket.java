/*
 * Connects the beanV4 message types to DeviceSocketBasic. Login uses a LoginRequest built from the
 * HSMInfo, and the heartbeat uses a RandomRequest of length 1, each paired with a Response that
 * decodes the reply.
 */
package com.quatetix.device2.socket.beanV4;

import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.socket.DeviceSocketBasic;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

public class HSMSocket extends DeviceSocketBasic {

    public HSMSocket(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public IRequest createLoginRequest(DeviceInfo deviceInfo) {
        // The cast throws ClassCastException unless the DeviceInfo given is an HSMInfo.
        return new LoginRequest((HSMInfo) deviceInfo);
    }

    @Override
    public IResponse createLoginResponse(DeviceInfo deviceInfo) {
        // Neither 0 nor the heartbeat command is in Response's special list, so both replies are
        // decoded as length-prefixed data fields.
        return new Response(0);
    }

    @Override
    public IRequest createHeartBeatRequest(DeviceInfo deviceInfo) {
        return new RandomRequest(1);
    }

    @Override
    public IResponse createHeartBeatResponse(DeviceInfo deviceInfo) {
        return new Response(0x00020002);
    }
}
