// Stand-in for NeoForge's payload registry: payload types by id, with codec, handler and version.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version) {
        /** Decodes a payload from its bytes and hands it to the registered handler. */
        public void receive(FriendlyByteBuf buf, IPayloadContext context) {
            handler.handle(codec.decode(buf), context);
        }

        @SuppressWarnings("unchecked")
        public void encode(FriendlyByteBuf buf, CustomPacketPayload payload) {
            ((StreamCodec<FriendlyByteBuf, T>) codec).encode(buf, (T) payload);
        }
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        PAYLOADS.put(type.id(), new Registration<>(type, codec, handler, version));
    }

    public static Registration<?> get(ResourceLocation id) { return PAYLOADS.get(id); }

    /** Each payload namespace with its channel version. */
    public static Map<String, String> versions() {
        Map<String, String> out = new java.util.TreeMap<>();
        PAYLOADS.forEach((id, r) -> out.put(id.getNamespace(), r.version()));
        return out;
    }

    /** Null when a peer's channel versions match ours, else why it is refused. */
    public static String checkVersions(Map<String, String> peer) {
        for (Map.Entry<String, String> e : versions().entrySet()) {
            String theirs = peer.get(e.getKey());
            if (!e.getValue().equals(theirs)) {
                return "Incompatible channel " + e.getKey() + ": server has version " + e.getValue()
                    + ", client has " + (theirs == null ? "none" : "version " + theirs);
            }
        }
        return null;
    }

    /** Hands a payload to the handler registered for its type, as a connection in memory does. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, IPayloadContext context) {
        Registration<T> r = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (r != null) r.handler().handle(payload, context);
    }
}
