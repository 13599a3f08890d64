/*
 * Receives SMS messages on a port and passes each text message on as a command. open connects,
 * registers this object as the message listener and starts a receiving thread when the push
 * registry lists a connection with input. Each thread receives one message and logs it. Text
 * messages go to Navigator as a JmpCommandHandler. notifyIncomingMessage and the finally block of
 * run share thread and pending under this object's lock, so exactly one receiver runs at a time.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsPort implements Runnable, MessageListener
{
    /**
     * Set only by open, so run and notifyIncomingMessage need open to have been called first.
     */
    private MessageConnection connection;
    public Thread thread;
    public boolean listening = false;
    /**
     * Counts notifications that arrived while a receiver was running; each one later starts one
     * more receiver.
     */
    private int pending = 0;
    
    // true when the device offers wireless messaging (WMA)
    public static boolean isSupported()
    {
        try
        {
            // forName throws when the WMA classes are absent, and any Throwable,
            // NoClassDefFoundError included, gives false.
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }
    
    public boolean open(String number)
    throws IOException, SecurityException
    {
        // open connection and set this class as message listener
        connection = (MessageConnection)
                Connector.open("sms://:" + number);
        connection.setMessageListener(this);
        
        // check whether incoming connections are registered
        String[] s = PushRegistry.listConnections(true);
        // Without pending input, no thread starts here; a later notifyIncomingMessage starts one.
        if (s == null || s.length <= 0)
        {
            listening = false;
            return listening;
        }
        
        listening = true;
        
        // start this thread
        thread = new Thread(this);
        thread.start();
        return listening;
    }
    
    public void run()
    {
        // wait for message(s)
        try
        {
            // Blocks until a message arrives on the connection.
            Message message = connection.receive();
            
            String msg = null;
            if (message != null)
            {
                // process message
                if (message instanceof TextMessage)
                {
                    // text message
                    TextMessage     tmsg= (TextMessage) message;
                    msg                 = tmsg.getPayloadText();
                }
                else
                    msg = "Error: Binary SMS message received";
                
                System.out.println("SMS received: \"" + msg + "\"");
                
                Navigator manager = Navigator.getInstance();
                message.getAddress();
                // Binary messages are only logged; only text reaches the handler.
                if (message instanceof TextMessage)
                    manager.startWorker(
                            new JmpCommandHandler(msg));
            }
        }
        catch (IOException e)
        {
            System.err.println("error when processing an SMS");
        }
        finally
        {
            synchronized (this)
            {
                // Two notifications during one receive give pending 2, then two more receivers in
                // turn, and then thread becomes null.
                if (pending > 0)
                {
                    pending--;
                    thread = new Thread(this);
                    thread.start();
                }
                else
                    thread = null;
            }
        }
    }
    
    public void notifyIncomingMessage(MessageConnection source)
    {
        synchronized (this)
        {
            // A null thread means no receiver is running.
            if (thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
            else
                pending++;
        }
    }
    
}
