package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The socket to the game server, opened through the MIDP Connector as socket://host:port.
 */
public final class SocketLink
{
    private final SocketConnection socket;
    private InputStream input;
    private OutputStream output;

    /** Opens the connection; throws when the server cannot be reached. */
    public SocketLink(String host, int port) throws IOException
    {
        socket = (SocketConnection) Connector.open("socket://" + host + ":" + port,
                Connector.READ_WRITE, true);
        socket.setSocketOption(SocketConnection.DELAY, 0);
    }

    public final InputStream openInput() throws IOException
    {
        input = socket.openInputStream();
        return input;
    }

    public final OutputStream openOutput() throws IOException
    {
        output = socket.openOutputStream();
        return output;
    }

    /** Closes the streams and the socket; a blocked read on the input then ends. */
    public final void close()
    {
        try { if (input != null) input.close(); } catch (IOException e) { }
        try { if (output != null) output.close(); } catch (IOException e) { }
        try { socket.close(); } catch (IOException e) { }
    }
}
