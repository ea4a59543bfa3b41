// Stand-in for NeoForge's IPayloadContext: lets a payload handler queue work on the receiving
// side's main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);
}
