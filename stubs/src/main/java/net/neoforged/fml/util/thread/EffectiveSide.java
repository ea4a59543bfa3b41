// Stand-in for FML's EffectiveSide: SERVER on the server thread, CLIENT on any other thread of a
// client (its main thread); always SERVER on a dedicated server.
package net.neoforged.fml.util.thread;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;

public class EffectiveSide {
    /** The thread the server ticks on; set by the host when the server thread starts. */
    public static volatile Thread serverThread;

    public static LogicalSide get() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER || Thread.currentThread() == serverThread) {
            return LogicalSide.SERVER;
        }
        return LogicalSide.CLIENT;
    }
}
