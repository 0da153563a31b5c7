package unnamed;

/**
 * Facts about this build of the client.
 */
public final class Build {
    /** The client version sent with every login, so the server knows which client it talks to. */
    public static final String version = "1.0";
}
