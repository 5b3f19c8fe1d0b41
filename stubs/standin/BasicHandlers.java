// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.lang.management.ManagementFactory;
import java.security.SecureRandom;
import java.util.Map;

/** Device basics: heartbeat random, SAF random, run status. */
public final class BasicHandlers {
    public static final int SWC_GEN_RANDOM = 0x00020002;
    public static final int SWC_GET_RUN_STATUS = 0x00040015;
    public static final int SWC_SAF_GEN_RANDOM = 0x10000310;

    /** Largest random request answered (the client asks for at most 0xA000 at a time). */
    static final int MAX_RANDOM = 1 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MB = 1024 * 1024;

    private BasicHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        Handler random = new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // I(n) -> L(n random bytes). Heartbeat (RandomRequest(1)) and saf_GenRandom.
                int n = req.nextInt();
                if (n < 0 || n > MAX_RANDOM) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "random length " + n);
                }
                byte[] out = new byte[n];
                RANDOM.nextBytes(out);
                return Reply.ok().l(out);
            }
        };
        m.put(SWC_GEN_RANDOM, random);
        m.put(SWC_SAF_GEN_RANDOM, random);
        m.put(SWC_GET_RUN_STATUS, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) {
                // No params -> L(8 ints): onBoot, service, conCurrency, memTotal(MB), memFree(MB),
                // cpu(%), reserve1, reserve2. SVSCmd reads it through getRespData.
                Runtime rt = Runtime.getRuntime();
                long max = rt.maxMemory() == Long.MAX_VALUE ? rt.totalMemory() : rt.maxMemory();
                long used = rt.totalMemory() - rt.freeMemory();
                double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
                int cpu = load < 0 ? 0 : (int) Math.min(100, Math.round(load * 100 / rt.availableProcessors()));
                Reply body = Reply.ok().i(1).i(1).i(ctx.getActiveConnections())
                        .i((int) (max / MB)).i((int) ((max - used) / MB)).i(cpu).i(0).i(0);
                return Reply.ok().l(body.body());
            }
        });
    }
}
