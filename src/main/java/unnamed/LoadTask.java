/*
 * Connects a Network on its own thread. It starts a ConnectWatcher, opens a SocketLink for
 * songName and songLevel, stores its input and output streams on the owner, starts the receiver
 * and sender threads, stamps connectTime and sends a first Packet with code -40. The connecting
 * flag is cleared only after all of these succeed. Any exception leads, after a 500 ms pause, to
 * owner.reportError when an error handler is set, unless Network.aborted was raised meanwhile.
 */
package unnamed;

final class LoadTask implements Runnable
{

    private final String songName;
    private final int songLevel;

    final Network owner;

    LoadTask(Network owner, String songName, int songLevel)
    {

        this.owner = owner;

        this.songName = songName;
        this.songLevel = songLevel;
    }

    public final void run()
    {
        // Reset before the watcher starts, so only an abort raised during this attempt skips the
        // error report.
        Network.aborted = false;
        new Thread(new ConnectWatcher(this)).start();
        owner.connecting = true;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        owner.running = true;
        try
        {
            Network.setConnection(owner, new SocketLink(songName, songLevel));
            Network.setInput(owner, Network.getConnection(owner).openInput());
            owner.output = Network.getConnection(owner).openOutput();
            new Thread(Network.getReceiver(owner)).start();
            owner.senderThread = new Thread(owner.sender);
            owner.senderThread.start();
            owner.connectTime = Clock.now();
            Network.send(owner, new Packet((byte) - 40));
            owner.connecting = false;
        }
        catch (final Exception e)
        {
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException ie)
            {
            }
            if (Network.aborted)
            {
                return;
            }
            if (owner.errorHandler != null)
            {
                owner.reportError();
            }
        }
    }
}
