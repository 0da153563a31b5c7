package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

/**
 * The wire rules. A packet goes out as an int length of its fields, the type byte, then
 * the fields; the receiver cuts the stream into packets by that length and queues them, and the
 * game loop applies them in the frame. A packet too short for its type is skipped and the next
 * one still applied.
 */
public class NetworkTest {

    @Before
    public void setUp() {
        Play.clear();
        Network.getInstance().disconnect();
        Receiver.received.removeAllElements();
        Game.navigate(Config.menuScreen);
    }

    @Test
    public void aPacketIsItsFieldLengthTypeAndFields() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new Packet(Network.ACTION).writeInt(5).writeBytes(new byte[] {7, 8}).writeString(null)
                .writeShort(-2).writeInt(9).writeByte(1).write(wire);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.writeInt(4 + 6 + 2 + 2 + 4 + 1);
        out.writeByte(Network.ACTION);
        out.writeInt(5);
        out.writeInt(2);
        out.write(new byte[] {7, 8});
        out.writeUTF("");
        out.writeShort(-2);
        out.writeInt(9);
        out.writeByte(1);
        assertArrayEquals(expected.toByteArray(), wire.toByteArray());

        Packet back = Packet.read(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals(Network.ACTION, back.type);
        assertEquals(5, back.readInt());
        assertArrayEquals(new byte[] {7, 8}, back.readBytes());
        assertEquals("", back.readString());
        assertEquals(-2, back.readShort());

        try {
            Packet.read(new ByteArrayInputStream(new byte[] {-1, -1, -1, -2, 54}));
            fail("a negative length is no packet");
        } catch (IOException e) {
        }
    }

    @Test
    public void receivedPacketsWaitForTheFrameAndAShortOneIsSkipped() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // A unit move that lacks its team and position, then a notice.
        new Packet(Receiver.UNIT_MOVE).writeShort(5).write(wire);
        new Packet(Receiver.NOTICE).writeString("Saved 2 answers.").write(wire);

        Network network = Network.getInstance();
        network.running = true;
        // Reads both packets on this thread, then ends at the end of the stream.
        new Receiver(network, new ByteArrayInputStream(wire.toByteArray())).run();
        network.running = false;
        assertEquals(2, Receiver.received.size());
        assertNull("nothing is applied off the game loop", Game.pendingScreen);

        Game.runFrame();
        assertEquals(0, Receiver.received.size());
        assertNotNull("the notice after the short packet is shown", Game.pendingScreen);
    }

    @Test
    public void aDisconnectEndsTheSenderBeforeAnotherConnectStartsOne() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("server.port", String.valueOf(server.getLocalPort()));
        Network network = Network.getInstance();
        Thread before = network.senderThread;
        network.connect(null);
        Socket socket = server.accept();
        for (int i = 0; i < 400 && (network.senderThread == before || !network.senderThread.isAlive()); i++) {
            Thread.sleep(5);
        }
        Thread sender = network.senderThread;
        network.disconnect();
        // Otherwise a connect right after would find it still taking packets off the one queue.
        assertFalse(sender.isAlive());
        socket.close();
        server.close();
    }
}
