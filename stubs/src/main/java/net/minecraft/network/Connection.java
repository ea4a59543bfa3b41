// Stand-in for Minecraft's network Connection: frames over a TCP socket, each a kind, a length and
// its bytes. Payloads travel as their type id followed by the bytes their codec wrote.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Consumer;

public class Connection implements Closeable {
    public static final int HELLO = 0, REFUSE = 1, WELCOME = 2, PAYLOAD = 3, MESSAGE = 4, TIME = 5, CHAT = 6, STORMS = 7;

    public record Frame(int kind, byte[] data) {
        public FriendlyByteBuf buf() { return new FriendlyByteBuf(Unpooled.wrappedBuffer(data)); }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized void send(int kind, Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = FriendlyByteBuf.empty();
        writer.accept(buf);
        byte[] data = buf.toByteArray();
        try {
            out.writeByte(kind);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** The next frame; throws at the end of the stream. */
    public Frame read() throws IOException {
        int kind = in.readByte();
        return new Frame(kind, in.readNBytes(in.readInt()));
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
