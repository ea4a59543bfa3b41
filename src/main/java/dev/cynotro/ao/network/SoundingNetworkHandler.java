/*
 * Carries sounding, outlook and daylight settings from server to client over four play-to-client
 * payloads registered under the "pmwuao" namespace. On the server, buildPacket flattens a
 * SoundingData into a SoundingSyncPacket, and the send helpers deliver that packet or a body-less
 * clear packet to one player or to all of them. On the client, the CODEC of each record decodes
 * it, and the matching handler passes the values through IPayloadContext.enqueueWork into
 * ClientSoundingState, ClientOutlookState or ClientDaylightConfig. Each codec's writer and reader
 * must list fields in the same order, because nothing on the wire marks where one field ends.
 */
package dev.cynotro.ao.network;

import dev.cynotro.ao.client.ClientDaylightConfig;
import dev.cynotro.ao.client.ClientOutlookState;
import dev.cynotro.ao.client.ClientSoundingState;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;
import dev.cynotro.ao.sounding.SoundingLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class SoundingNetworkHandler {

    /**
     * Every payload type is registered in both branches, so either side can encode and decode it.
     * Only the client branch attaches handlers that touch client state classes. The version string
     * goes into NeoForge's channel negotiation, so a change to any codec layout below should come
     * with a new version.
     */
    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("pmwuao").versioned("1.3.0");

        // On a dedicated server the client state classes have no use, so the else branch supplies
        // empty lambdas. Without them the server could not send these types at all.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            registrar.playToClient(
                SoundingSyncPacket.TYPE, SoundingSyncPacket.CODEC,
                SoundingNetworkHandler::handleSyncClient
            );
            registrar.playToClient(
                SoundingClearPacket.TYPE, SoundingClearPacket.CODEC,
                SoundingNetworkHandler::handleClearClient
            );
            registrar.playToClient(
                DaylightConfigPacket.TYPE, DaylightConfigPacket.CODEC,
                SoundingNetworkHandler::handleDaylightConfigClient
            );
            registrar.playToClient(
                OutlookSyncPacket.TYPE, OutlookSyncPacket.CODEC,
                SoundingNetworkHandler::handleOutlookSyncClient
            );
        } else {
            // Dedicated server — register payload types with no-op handlers so they can be sent to clients
            registrar.playToClient(
                SoundingSyncPacket.TYPE, SoundingSyncPacket.CODEC, (p, c) -> {}
            );
            registrar.playToClient(
                SoundingClearPacket.TYPE, SoundingClearPacket.CODEC, (p, c) -> {}
            );
            registrar.playToClient(
                DaylightConfigPacket.TYPE, DaylightConfigPacket.CODEC, (p, c) -> {}
            );
            registrar.playToClient(
                OutlookSyncPacket.TYPE, OutlookSyncPacket.CODEC, (p, c) -> {}
            );
        }
    }

    // === Outlook Sync Packet ===

    public record OutlookSyncPacket(
            byte severeOrdinal,
            byte winterOrdinal,
            byte fireOrdinal,
            boolean fireIdrt,
            boolean winterHighEnd,
            int layerCount,
            int windMphMin,
            int windMphMax,
            double windDirRadians
    ) implements CustomPacketPayload {

        /**
         * The id "pmwuao:outlook_sync" tells this payload apart from the other three on the shared
         * namespace.
         */
        public static final Type<OutlookSyncPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pmwuao", "outlook_sync"));

        /**
         * The writer puts three single-byte ordinals, two booleans, three VarInts and one double
         * on the wire. The reader takes them back positionally in the same order. An ordinal
         * outside -128..127 does not survive the byte cast. A VarInt costs one byte for 0..127 but
         * five bytes for any negative value.
         */
        public static final StreamCodec<FriendlyByteBuf, OutlookSyncPacket> CODEC =
                StreamCodec.of(
                        (buf, pkt) -> {
                            buf.writeByte(pkt.severeOrdinal());
                            buf.writeByte(pkt.winterOrdinal());
                            buf.writeByte(pkt.fireOrdinal());
                            buf.writeBoolean(pkt.fireIdrt());
                            buf.writeBoolean(pkt.winterHighEnd());
                            buf.writeVarInt(pkt.layerCount());
                            buf.writeVarInt(pkt.windMphMin());
                            buf.writeVarInt(pkt.windMphMax());
                            buf.writeDouble(pkt.windDirRadians());
                        },
                        buf -> new OutlookSyncPacket(
                                buf.readByte(), buf.readByte(), buf.readByte(),
                                buf.readBoolean(), buf.readBoolean(), buf.readVarInt(),
                                buf.readVarInt(), buf.readVarInt(), buf.readDouble()
                        )
                );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * All nine decoded fields are handed to ClientOutlookState.apply inside queued work instead of
     * being applied during packet handling.
     */
    private static void handleOutlookSyncClient(OutlookSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientOutlookState.apply(
            packet.severeOrdinal(), packet.winterOrdinal(), packet.fireOrdinal(),
            packet.fireIdrt(), packet.winterHighEnd(), packet.layerCount(),
            packet.windMphMin(), packet.windMphMax(), packet.windDirRadians()
        ));
    }

    /**
     * Wraps the values in one OutlookSyncPacket and sends it to every connected player.
     * sendOutlookToPlayer below builds the identical packet for a single recipient.
     */
    public static void broadcastOutlook(byte severeOrdinal, byte winterOrdinal, byte fireOrdinal,
                                          boolean fireIdrt, boolean winterHighEnd, int layerCount,
                                          int windMphMin, int windMphMax, double windDirRadians) {
        PacketDistributor.sendToAllPlayers(new OutlookSyncPacket(
            severeOrdinal, winterOrdinal, fireOrdinal, fireIdrt, winterHighEnd,
            layerCount, windMphMin, windMphMax, windDirRadians));
    }

    public static void sendOutlookToPlayer(ServerPlayer player,
                                             byte severeOrdinal, byte winterOrdinal, byte fireOrdinal,
                                             boolean fireIdrt, boolean winterHighEnd, int layerCount,
                                             int windMphMin, int windMphMax, double windDirRadians) {
        PacketDistributor.sendToPlayer(player, new OutlookSyncPacket(
            severeOrdinal, winterOrdinal, fireOrdinal, fireIdrt, winterHighEnd,
            layerCount, windMphMin, windMphMax, windDirRadians));
    }

    // === Daylight Config Packet ===

    public record DaylightConfigPacket(boolean enabled, int multiplier, int nightSpeed,
                                         byte nightStateOrdinal) implements CustomPacketPayload {
        public static final Type<DaylightConfigPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pmwuao", "daylight_config"));
        /**
         * The field order is boolean, VarInt, VarInt, byte, and the reader mirrors it exactly.
         * Here the writer reads record fields directly, while the reader relies on the
         * constructor's parameter order.
         */
        public static final StreamCodec<FriendlyByteBuf, DaylightConfigPacket> CODEC =
                StreamCodec.of(
                        (buf, pkt) -> {
                            buf.writeBoolean(pkt.enabled);
                            buf.writeVarInt(pkt.multiplier);
                            buf.writeVarInt(pkt.nightSpeed);
                            buf.writeByte(pkt.nightStateOrdinal);
                        },
                        buf -> new DaylightConfigPacket(
                                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readByte())
                );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The queued work hands the four values to ClientDaylightConfig.apply unchanged, including the
     * raw night state ordinal.
     */
    private static void handleDaylightConfigClient(DaylightConfigPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientDaylightConfig.apply(
            packet.enabled(), packet.multiplier(), packet.nightSpeed(), packet.nightStateOrdinal()));
    }

    /**
     * Broadcast daylight config to all players.
     */
    public static void broadcastDaylightConfig(boolean enabled, int multiplier, int nightSpeed,
                                                byte nightStateOrdinal) {
        PacketDistributor.sendToAllPlayers(new DaylightConfigPacket(
            enabled, multiplier, nightSpeed, nightStateOrdinal));
    }

    /**
     * Send daylight config to a specific player.
     */
    public static void sendDaylightConfigToPlayer(ServerPlayer player,
                                                   boolean enabled, int multiplier, int nightSpeed,
                                                   byte nightStateOrdinal) {
        PacketDistributor.sendToPlayer(player, new DaylightConfigPacket(
            enabled, multiplier, nightSpeed, nightStateOrdinal));
    }

    // === Full Sync Packet ===

    public record SoundingSyncPacket(
        String stationId,
        String stationName,
        String timestamp,
        String riskCategory,
        List<LevelData> levels,
        int rmDir, int rmSpd,
        int lmDir, int lmSpd,
        int mwDir, int mwSpd,
        int lclMb, int lfcMb, int elMb,
        List<ParcelPoint> parcelTrace
    ) implements CustomPacketPayload {

        /**
         * The id "pmwuao:sounding_sync" names the full sounding payload.
         */
        public static final Type<SoundingSyncPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pmwuao", "sounding_sync"));

        /**
         * Delegates to the static encode and decode below, which also call the nested records' own
         * encode and decode.
         */
        public static final StreamCodec<FriendlyByteBuf, SoundingSyncPacket> CODEC =
                StreamCodec.of(SoundingSyncPacket::encode, SoundingSyncPacket::decode);

        /**
         * A level sends its wind pair only when hasWind is true. A level without wind costs 17
         * bytes (four floats plus one boolean) instead of 25.
         */
        public record LevelData(
            float heightM, float temperatureC, float dewpointC, float pressureMb,
            float windDirectionDeg, float windSpeedKts, boolean hasWind
        ) {
            static void encode(FriendlyByteBuf buf, LevelData lv) {
                buf.writeFloat(lv.heightM);
                buf.writeFloat(lv.temperatureC);
                buf.writeFloat(lv.dewpointC);
                buf.writeFloat(lv.pressureMb);
                buf.writeBoolean(lv.hasWind);
                if (lv.hasWind) {
                    buf.writeFloat(lv.windDirectionDeg);
                    buf.writeFloat(lv.windSpeedKts);
                }
            }

            /**
             * When hasWind is false, direction and speed are set to 0. The flag is kept on the
             * record so toSoundingData can tell a missing wind from a real zero.
             */
            static LevelData decode(FriendlyByteBuf buf) {
                float h = buf.readFloat();
                float t = buf.readFloat();
                float d = buf.readFloat();
                float p = buf.readFloat();
                boolean hasWind = buf.readBoolean();
                float wDir = 0, wSpd = 0;
                if (hasWind) {
                    wDir = buf.readFloat();
                    wSpd = buf.readFloat();
                }
                return new LevelData(h, t, d, p, wDir, wSpd, hasWind);
            }
        }

        /**
         * A parcel trace point is exactly two floats, so each point costs 8 bytes.
         */
        public record ParcelPoint(float pressureMb, float temperatureC) {
            static void encode(FriendlyByteBuf buf, ParcelPoint pt) {
                buf.writeFloat(pt.pressureMb);
                buf.writeFloat(pt.temperatureC);
            }

            static ParcelPoint decode(FriendlyByteBuf buf) {
                return new ParcelPoint(buf.readFloat(), buf.readFloat());
            }
        }

        /**
         * The four strings are written with maximum lengths 32, 128, 64 and 16. writeUtf throws if
         * a value is longer, so a long station name fails the whole send. decode must read with
         * the same limits.
         */
        static void encode(FriendlyByteBuf buf, SoundingSyncPacket p) {
            buf.writeUtf(p.stationId, 32);
            buf.writeUtf(p.stationName, 128);
            buf.writeUtf(p.timestamp, 64);
            buf.writeUtf(p.riskCategory, 16);

            // The level count is a plain four-byte int written ahead of the entries, so decode
            // knows how many LevelData blocks follow. levels must be non-null here, and
            // buildPacket always supplies a list.
            buf.writeInt(p.levels.size());
            for (LevelData lv : p.levels) LevelData.encode(buf, lv);

            buf.writeInt(p.rmDir); buf.writeInt(p.rmSpd);
            buf.writeInt(p.lmDir); buf.writeInt(p.lmSpd);
            buf.writeInt(p.mwDir); buf.writeInt(p.mwSpd);
            buf.writeInt(p.lclMb); buf.writeInt(p.lfcMb); buf.writeInt(p.elMb);

            // A null parcelTrace is written as count 0 with no entries. After a round trip it
            // therefore arrives as an empty list, never null.
            buf.writeInt(p.parcelTrace != null ? p.parcelTrace.size() : 0);
            if (p.parcelTrace != null) {
                for (ParcelPoint pt : p.parcelTrace) ParcelPoint.encode(buf, pt);
            }
        }

        /**
         * Reads fields strictly in the order encode wrote them: strings, level count and levels,
         * the nine index ints, then the parcel count and its points.
         */
        static SoundingSyncPacket decode(FriendlyByteBuf buf) {
            String sId = buf.readUtf(32);
            String sName = buf.readUtf(128);
            String ts = buf.readUtf(64);
            String risk = buf.readUtf(16);

            // n comes straight from the wire and sets both the loop bound and the initial list
            // capacity.
            int n = buf.readInt();
            List<LevelData> lvs = new ArrayList<>(n);
            for (int i = 0; i < n; i++) lvs.add(LevelData.decode(buf));

            int rmDir = buf.readInt(); int rmSpd = buf.readInt();
            int lmDir = buf.readInt(); int lmSpd = buf.readInt();
            int mwDir = buf.readInt(); int mwSpd = buf.readInt();
            int lclMb = buf.readInt(); int lfcMb = buf.readInt(); int elMb = buf.readInt();

            int parcelCount = buf.readInt();
            List<ParcelPoint> parcelTrace = new ArrayList<>(parcelCount);
            for (int i = 0; i < parcelCount; i++) parcelTrace.add(ParcelPoint.decode(buf));

            return new SoundingSyncPacket(sId, sName, ts, risk, lvs,
                rmDir, rmSpd, lmDir, lmSpd, mwDir, mwSpd, lclMb, lfcMb, elMb, parcelTrace);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Reconstruct a SoundingData object from this packet.
         */
        public SoundingData toSoundingData() {
            // Chooses the SoundingLevel constructor by hasWind. Levels without wind therefore get
            // the four-argument form and do not pick up the 0 placeholders from decode.
            List<SoundingLevel> soundingLevels = new ArrayList<>(levels.size());
            for (LevelData lv : levels) {
                if (lv.hasWind) {
                    soundingLevels.add(new SoundingLevel(
                        lv.heightM, lv.temperatureC, lv.dewpointC, lv.pressureMb,
                        lv.windDirectionDeg, lv.windSpeedKts));
                } else {
                    soundingLevels.add(new SoundingLevel(
                        lv.heightM, lv.temperatureC, lv.dewpointC, lv.pressureMb));
                }
            }

            // The nine ints are restored onto a fresh Indices. A sounding whose server-side
            // indices were null arrives with all nine at 0, as set by buildPacket.
            SoundingData.Indices indices = new SoundingData.Indices();
            indices.setRMDirection(rmDir); indices.setRMSpeed(rmSpd);
            indices.setLMDirection(lmDir); indices.setLMSpeed(lmSpd);
            indices.setMWDirection(mwDir); indices.setMWSpeed(mwSpd);
            indices.setLCLPressure(lclMb); indices.setLFCPressure(lfcMb); indices.setELPressure(elMb);

            // Only station id, name, levels and indices go into the constructor. The packet's
            // timestamp and riskCategory are not stored on the SoundingData.
            SoundingData data = new SoundingData(stationId, stationName, soundingLevels, indices);

            // An empty or null trace leaves the parcel trace unset. Otherwise each point is
            // rebuilt with the label "network".
            if (parcelTrace != null && !parcelTrace.isEmpty()) {
                List<SoundingData.ParcelTracePoint> trace = new ArrayList<>(parcelTrace.size());
                for (ParcelPoint pt : parcelTrace) {
                    trace.add(new SoundingData.ParcelTracePoint(pt.pressureMb, pt.temperatureC, "network"));
                }
                data.setParcelTrace(trace);
            }

            // Called last, after the levels, indices and parcel trace are all in place.
            data.ensureStormMotionComputed();
            return data;
        }
    }

    /**
     * Carries no fields: the encoder writes nothing and the decoder just builds a new instance.
     * Its arrival alone tells the client to drop the current sounding.
     */
    public record SoundingClearPacket() implements CustomPacketPayload {
        public static final Type<SoundingClearPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pmwuao", "sounding_clear"));
        public static final StreamCodec<FriendlyByteBuf, SoundingClearPacket> CODEC =
                StreamCodec.of((buf, p) -> {}, buf -> new SoundingClearPacket());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // --- Client-side handlers ---

    private static void handleSyncClient(SoundingSyncPacket packet, IPayloadContext context) {
        // Both the conversion back to SoundingData and the store into ClientSoundingState happen
        // inside the queued work. The risk category string travels alongside the data.
        context.enqueueWork(() -> {
            SoundingData data = packet.toSoundingData();
            ClientSoundingState.set(data, packet.riskCategory);
        });
    }

    private static void handleClearClient(SoundingClearPacket packet, IPayloadContext context) {
        // The queued work calls ClientSoundingState.clear, and the packet's contents are ignored.
        context.enqueueWork(ClientSoundingState::clear);
    }

    // --- Server-side senders ---

    private static SoundingSyncPacket buildPacket(SoundingData data, ServerSoundingManager.RiskCategory risk) {
        // buildPacket mirrors toSoundingData in reverse. It turns each SoundingLevel into a
        // LevelData, copies the indices, copies the parcel trace and replaces null header fields
        // with defaults.
        List<SoundingSyncPacket.LevelData> levels = new ArrayList<>();
        for (SoundingLevel lv : data.getLevels()) {
            // A null wind direction or speed becomes 0 here only so it fits a primitive float.
            // hasWindData alone decides whether those values are written to the wire.
            levels.add(new SoundingSyncPacket.LevelData(
                lv.getHeightM(), lv.getTemperatureC(), lv.getDewpointC(), lv.getPressureMb(),
                lv.getWindDirectionDeg() != null ? lv.getWindDirectionDeg() : 0,
                lv.getWindSpeedKts() != null ? lv.getWindSpeedKts() : 0,
                lv.hasWindData()
            ));
        }

        // All nine index values default to 0, so a sounding without indices still encodes a full
        // packet.
        int rmDir = 0, rmSpd = 0, lmDir = 0, lmSpd = 0, mwDir = 0, mwSpd = 0;
        int lclMb = 0, lfcMb = 0, elMb = 0;
        SoundingData.Indices ix = data.getIndices();
        if (ix != null) {
            rmDir = ix.getRMDirection(); rmSpd = ix.getRMSpeed();
            lmDir = ix.getLMDirection(); lmSpd = ix.getLMSpeed();
            mwDir = ix.getMWDirection(); mwSpd = ix.getMWSpeed();
            lclMb = ix.getLCLPressure(); lfcMb = ix.getLFCPressure(); elMb = ix.getELPressure();
        }

        // Always a non-null list, possibly empty, whether or not the source has a trace.
        List<SoundingSyncPacket.ParcelPoint> parcelTrace = new ArrayList<>();
        List<SoundingData.ParcelTracePoint> trace = data.getParcelTrace();
        if (trace != null) {
            for (SoundingData.ParcelTracePoint pt : trace) {
                parcelTrace.add(new SoundingSyncPacket.ParcelPoint(
                    pt.getPressure(), pt.getTemperature()));
            }
        }

        // Null header values become "UNKNOWN", "Unknown", "" and "TSTM". Risk is sent as its
        // folder name. For example, a sounding with no station id and a null risk arrives with
        // stationId "UNKNOWN" and riskCategory "TSTM". Non-null values must still fit the 32, 128,
        // 64 and 16 character limits in encode.
        return new SoundingSyncPacket(
            data.getStationId() != null ? data.getStationId() : "UNKNOWN",
            data.getStationName() != null ? data.getStationName() : "Unknown",
            data.getTimestamp() != null ? data.getTimestamp() : "",
            risk != null ? risk.getFolderName() : "TSTM",
            levels, rmDir, rmSpd, lmDir, lmSpd, mwDir, mwSpd,
            lclMb, lfcMb, elMb, parcelTrace
        );
    }

    /**
     * A null sounding turns into a clear packet for this player, so the client drops any earlier
     * sounding rather than keeping stale data.
     */
    public static void sendSounding(ServerPlayer player, SoundingData data,
                                     ServerSoundingManager.RiskCategory risk) {
        if (data == null) {
            PacketDistributor.sendToPlayer(player, new SoundingClearPacket());
            return;
        }
        PacketDistributor.sendToPlayer(player, buildPacket(data, risk));
    }

    /**
     * Same rule as sendSounding but for every connected player: null data broadcasts a clear, and
     * anything else is built once and sent to all.
     */
    public static void broadcastSounding(SoundingData data, ServerSoundingManager.RiskCategory risk) {
        if (data == null) {
            PacketDistributor.sendToAllPlayers(new SoundingClearPacket());
            return;
        }
        PacketDistributor.sendToAllPlayers(buildPacket(data, risk));
    }

    /**
     * Sends the clear packet to everyone directly, without needing a null SoundingData to trigger
     * it.
     */
    public static void broadcastClear() {
        PacketDistributor.sendToAllPlayers(new SoundingClearPacket());
    }
}
