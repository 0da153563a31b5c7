/*
 * Sends outgoing packets in the background. While network.running is set, it empties the queue
 * every 10 ms through Network.send, but only while network.connected is set. While disconnected,
 * packets stay in the queue.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

final class QueueWorker
    implements Runnable
{
    public final Vector queue;
    private Network network;

    public QueueWorker(Network network)
    {
        this.network = network;
        queue = new Vector();
    }

    public final void run()
    {
        try
        {
            if(false) throw new IOException();
            while(network.running)
            {
                if(network.connected)
                {
                    while(queue.size() > 0)
                    {
                        // Reads and then removes the head, so packets go out in the order they
                        // were added.
                        Packet packet1 = (Packet)queue.elementAt(0);
                        queue.removeElementAt(0);
                        Network.send(network, packet1);
                    }
                }
                try
                {
                    // The sleep keeps the loop from spinning. An interrupt only ends the wait
                    // early.
                    Thread.sleep(10L);
                }
                catch(InterruptedException interruptedexception)
                {
                }
            }

        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
}
