/*
 * Maps user interface commands to handler arguments and runs the handler on a separate thread for
 * each command that is chosen. bind records the argument for a command, and commandAction looks
 * the command up and starts a worker. Only one worker runs at a time, so commands chosen while a
 * handler is still running are dropped.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The worker field is guarded by this object's lock, and pendingArg is written under that lock
 * before the thread starts.
 */
public final class CommandDispatcher implements Runnable, CommandListener {
    public ResultHandler handler;
    private Hashtable commandMap;
    private Object pendingArg;
    private Thread worker;

    public CommandDispatcher(ResultHandler handler)
    {
        this.worker = null;
        this.pendingArg = null;
        this.handler = null;
        this.commandMap = null;
        this.handler = handler;
        this.commandMap = new Hashtable();
    }

    public final void bind(Command command, Object arg)
    {
        this.commandMap.put(command, arg);
    }

    /**
     * Removes every bound command from the container, then empties the map even when the container
     * is null.
     */
    public final void unbind(Displayable container)
    {
        // Check the container.
        if (container != null)
        {
            // Enumerate the command map.
            Enumeration e = this.commandMap.keys();

            while (e.hasMoreElements())
            {
                container.removeCommand((Command)e.nextElement());
            }
        }

        // Clear the command map.
        this.commandMap.clear();
    }

    public final void commandAction(Command command, Displayable container)
    {
        // Synchronize.
        synchronized (this)
        {
            // Check the worker thread.
            if (this.worker == null)
            {
                // Get the command argument.
                this.pendingArg = this.commandMap.get(command);

                // A command with no bound argument is logged under code 7600 by its label, and no
                // worker is started.
                if (this.pendingArg == null)
                {
                    // Log error 7600.
                    AppBase.logError(7600, command.getLabel());
                }
                else
                {
                    // Start the worker.
                    this.worker = new Thread(this);
                    this.worker.start();
                }
            }
        }
    }

    /**
     * An exception from the handler is logged under code 7601 and not rethrown, so the worker slot
     * is still cleared and later commands can run.
     */
    public final void run()
    {
        try
        {
            if (this.handler != null)
            {
                // Invoke the custom command handler.
                this.handler.accept(this.pendingArg);
            }
        }
        catch (Exception e)
        {
            // Log error 7601.
            AppBase.logError(7601);
        }

        // Synchronize.
        synchronized (this)
        {
            // Clear the worker thread.
            this.worker = null;
        }
    }
}
