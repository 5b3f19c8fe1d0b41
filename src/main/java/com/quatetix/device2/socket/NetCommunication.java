/*
 * Sends one request to the device pool that SVSFactory's HSM pool supplies, through the shared
 * network layer, and returns the reply. socketCommunication wraps the request in an SRequest and
 * passes it along with an empty SResponse. It reads the reply out of that SResponse after the call
 * returns, and turns a NetException into a CryptoException.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.crypto.UnavailableException;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.device2.socket.bean.SRequest;
import com.quatetix.device2.socket.bean.SResponse;
import com.quatetix.net.NetException;
import java.util.logging.Logger;
import com.quatetix.svs.SVSFactory;

/**
 * Socket communication
 * 
 */
public class NetCommunication {

    Logger logger = GlobalData.log;

    public Response socketCommunication(Request request) throws CryptoException, UnavailableException {
        logger.fine("-> socketCommunication()...");
        logger.fine("=> request=" + request.toString());
        // Passed into the network call below and read only after that call returns normally.
        SResponse response = new SResponse();
        try {
            com.quatetix.net.NetCommunication.socketCommunication(SVSFactory.getHsmPool().getDevicePool(),
                new SRequest(request), response);
        } catch (NetException e) {
            throw new CryptoException(e);
        }

        return response.getResponse();
    }
}
