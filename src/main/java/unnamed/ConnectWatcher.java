package unnamed;

/**
 * Ends a connect attempt that is still connecting after {@link #TIMEOUT} ms: it sets
 * Network.aborted, drops the half-open connection and reports the failure.
 */
final class ConnectWatcher implements Runnable
{
    /** How long a connect attempt may take, in ms. */
    static final long TIMEOUT = 10000L;

    private final LoadTask task;

    ConnectWatcher(LoadTask task)
    {
        this.task = task;
    }

    public final void run()
    {
        long deadline = Clock.now() + TIMEOUT;
        while (Clock.now() < deadline)
        {
            // Sleeps first: the task sets connecting only after starting this watcher.
            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
            }
            if (!task.owner.connecting || Network.aborted)
            {
                return;
            }
        }
        if (task.owner.connecting && !Network.aborted)
        {
            Network.aborted = true;
            task.owner.abort();
            if (task.owner.errorHandler != null)
            {
                task.owner.reportError();
            }
        }
    }
}
