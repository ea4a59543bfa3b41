/*
 * Checks that the payloads of SoundingNetworkHandler survive encoding and decoding. roundTrip
 * writes a value into a fresh buffer, reads it back from the same buffer, and asserts that nothing
 * is left over. send builds a server and a player whose connection collects payloads, so the
 * packet that sendSounding produces can be inspected. The tests cover the outlook, daylight and
 * clear packets, a sounding that has both a level without wind and a calm level, and the
 * 32-character station id limit.
 */
package dev.cynotro.ao.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.cynotro.ao.network.SoundingNetworkHandler.DaylightConfigPacket;
import dev.cynotro.ao.network.SoundingNetworkHandler.OutlookSyncPacket;
import dev.cynotro.ao.network.SoundingNetworkHandler.SoundingClearPacket;
import dev.cynotro.ao.network.SoundingNetworkHandler.SoundingSyncPacket;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.sounding.SoundingData;
import dev.cynotro.ao.sounding.SoundingLevel;
import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Round trips of the four payloads of {@link SoundingNetworkHandler} through their codecs: what is
 * decoded equals what was sent, and the reader consumes exactly what the writer wrote.
 */
class SoundingNetworkHandlerTest {

    /**
     * The decoder reads from the buffer the encoder just filled. Any byte left over means decode
     * read less than encode wrote, which would shift every field that follows in a real stream.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left unread");
        return back;
    }

    @Test
    void outlookDaylightAndClearSurviveTheTrip() {
        // Byte extremes and negative VarInts (five bytes each) must come back unchanged.
        OutlookSyncPacket outlook = new OutlookSyncPacket(
                (byte) 127, (byte) -128, (byte) 3, true, false, 300, -1, 75, -2.5);
        // The comparison uses the packet's own equals, so every field must come back equal after
        // the trip.
        assertEquals(outlook, roundTrip(OutlookSyncPacket.CODEC, outlook));

        DaylightConfigPacket daylight = new DaylightConfigPacket(true, 20, -4, (byte) 2);
        assertEquals(daylight, roundTrip(DaylightConfigPacket.CODEC, daylight));

        // The clear packet is encoded by hand rather than through roundTrip, so the empty buffer
        // can be checked before decoding, and decoding from zero bytes must still give an equal
        // packet.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SoundingClearPacket.CODEC.encode(buf, new SoundingClearPacket());
        assertEquals(0, buf.readableBytes(), "the clear payload carries no bytes");
        assertEquals(new SoundingClearPacket(), SoundingClearPacket.CODEC.decode(buf));
    }

    /** Sends the sounding the way the mod does and returns the payload handed to the player. */
    private static CustomPacketPayload send(Path worldDir, SoundingData data) {
        MinecraftServer server = new MinecraftServer(worldDir);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "p"));
        List<CustomPacketPayload> sent = new ArrayList<>();
        // Replacing the connection with a collector puts whatever sendSounding hands the player
        // into sent.
        player.connection = sent::add;
        SoundingNetworkHandler.sendSounding(player, data, ServerSoundingManager.RiskCategory.ENH);
        // One sounding must produce exactly one payload.
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    @Test
    void soundingKeepsALevelWithoutWindApartFromACalmOne(@TempDir Path worldDir) {
        SoundingData.Indices ix = new SoundingData.Indices();
        ix.setRMDirection(240); ix.setRMSpeed(35); ix.setLCLPressure(910); ix.setELPressure(210);
        // Levels 0 and 2 use the six-argument constructor, which carries wind (level 0's direction
        // is 180). Level 2's wind is zero, a measured calm. Level 1 is built without wind at all.
        SoundingData data = new SoundingData("KOUN", "Norman", List.of(
                new SoundingLevel(0f, 30f, 20f, 1000f, 180f, 15f),
                new SoundingLevel(1000f, 22f, 14f, 900f),
                new SoundingLevel(3000f, 8f, 0f, 700f, 0f, 0f)), ix);
        data.setParcelTrace(List.of(new SoundingData.ParcelTracePoint(1000f, 30f, "surface")));

        // assertInstanceOf returns the payload already cast, so its levels can be read directly.
        SoundingSyncPacket sent = assertInstanceOf(SoundingSyncPacket.class, send(worldDir, data));
        assertFalse(sent.levels().get(1).hasWind());
        SoundingSyncPacket back = roundTrip(SoundingSyncPacket.CODEC, sent);
        assertEquals(sent, back);

        // Rebuilding SoundingData from the decoded packet shows whether the no-wind flag still
        // separates level 1 from level 2.
        List<SoundingLevel> levels = back.toSoundingData().getLevels();
        assertFalse(levels.get(1).hasWindData(), "absent wind came back as wind");
        // Absent wind must come back as a null speed, not as zero.
        assertNull(levels.get(1).getWindSpeedKts());
        assertTrue(levels.get(2).hasWindData(), "a measured calm lost its wind");
        assertEquals(180f, levels.get(0).getWindDirectionDeg());
    }

    @Test
    void stationIdLongerThanItsLimitIsRefused() {
        // Exactly 32 characters must pass intact, while 33 must make the encoder throw.
        SoundingSyncPacket atLimit = station("K".repeat(32));
        assertEquals(atLimit, roundTrip(SoundingSyncPacket.CODEC, atLimit));
        assertThrows(RuntimeException.class, () -> SoundingSyncPacket.CODEC.encode(
                new FriendlyByteBuf(Unpooled.buffer()), station("K".repeat(33))));
    }

    private static SoundingSyncPacket station(String id) {
        // Every other field is zero or empty, so only the station id differs between the two
        // packets.
        return new SoundingSyncPacket(id, "n", "", "TSTM", List.of(), 0, 0, 0, 0, 0, 0, 0, 0, 0, List.of());
    }
}
