package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs the game server stand-in (stubs/GameServer.java) as the README starts it, in its own
 * process on a free port of 127.0.0.1, and points the client's server setting at it.
 */
public final class StandInServer {
    private final Process process;
    public final int port;

    private StandInServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts the stand-in and waits until it listens; sets server.host and server.port. */
    public static StandInServer start() throws IOException {
        int port;
        ServerSocket probe = new ServerSocket(0);
        try {
            port = probe.getLocalPort();
        } finally {
            probe.close();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "stubs/GameServer.java", String.valueOf(port));
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && line.indexOf("listening") < 0) {
        }
        if (line == null) {
            throw new IOException("the stand-in server did not start");
        }
        Thread drain = new Thread() {
            public void run() {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (IOException e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        System.setProperty("server.host", "127.0.0.1");
        System.setProperty("server.port", String.valueOf(port));
        return new StandInServer(process, port);
    }

    public void stop() {
        process.destroy();
    }
}
