package com.quatetix.device2.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.swsvs.util.Bytes;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;
import standin.TestServer;

class HSMPoolTest {

    @Test
    void theLegacyPoolLogsInAndExchangesARandomCommand() throws Exception {
        Profile profile = new Profile();
        profile.loadConfig(TestServer.writeConfig());
        HSMPool pool = HSMPool.getPool();
        pool.initialize(profile);
        HSMSession session = pool.getSession();
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(Bytes.int2bytes(16));
            frame.write(Bytes.int2bytes(7));
            frame.write(Bytes.int2bytes(0x10000310));
            frame.write(Bytes.int2bytes(24));
            Response response = session.getHsmSocket().sendAndReceive(frame.toByteArray());
            assertEquals(0, response.getErrorCode());
            assertEquals(7, response.getTaskSN());
            assertEquals(24, Bytes.bytes2int(response.getData()));
        } finally {
            pool.release(session);
            HSMPool.releasePool();
        }
    }
}
