package unnamed;

/**
 * Server list configuration. When enabled, constructs a {@link ServerInit}
 * and installs the server list URL and the built-in server entries.
 */
public final class ServerConfig {

    /** Whether the built-in server list is installed. */
    public static boolean enabled = false;

    /**
     * Sets the server list URL and the built-in server names and addresses.
     */
    public static void setupServers() {
        // Nothing happens unless enabled is set before this call. Each server entry is a name
        // followed by an address.
        if (enabled) {
            new ServerInit();
            Game.serverUrl = "http://game.example/srvip/us.php";
            Clock.servers = new String[][]{{"Fire Dragon", "203.0.113.10"}, {"Sky Dragon", "203.0.113.11"}};
        }
    }
}
