/*
 * Stand-in for the sms:// protocol of the wireless messaging API (JSR-120), which the host
 * (MicroEmulator) lacks. The host's Connector looks a protocol up by package name
 * (org.microemu.cldc.<scheme>.Connection), so Connector.open("sms://:<port>") lands here and returns
 * this MessageConnection. There is no radio: a "short message" is a UDP datagram on the loopback
 * interface, sent to the same port number; its bytes (UTF-8) are the message text.
 *
 * Send one from a shell (the program must be running and have opened the port, e.g. SMS-Port 16500):
 *     java -cp target/classes:<microemu-cldc-2.0.4.jar> org.microemu.cldc.sms.Connection 16500 http://localhost:8765/jmp/message
 * or from a test: Connection.deliver(16500, "http://...").
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, Runnable {
    private static final String SERVER_PREFIX = "sms://:";

    private DatagramSocket socket;
    private final Vector queue = new Vector();
    private MessageListener listener;
    private volatile boolean closed;

    /** opens a receiving connection "sms://:<port>"; sending (sms://<number>) is not offered */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith(SERVER_PREFIX)) {
            throw new ConnectionNotFoundException("only sms://:<port> is supported: " + name);
        }
        int port;
        try {
            port = Integer.parseInt(name.substring(SERVER_PREFIX.length()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("no port in " + name);
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this, "sms:" + port);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        this.listener = listener;
    }

    public Message receive() throws IOException {
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            Message message = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return message;
        }
    }

    public void close() throws IOException {
        closed = true;
        if (socket != null) {
            socket.close();
        }
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /** takes the datagrams off the port, queues them as text messages and tells the listener */
    public void run() {
        byte[] buffer = new byte[65535];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("sms: " + e);
                }
                return;
            }
            String text;
            try {
                text = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
            } catch (IOException e) {
                continue;
            }
            Text message = new Text("sms://" + packet.getAddress().getHostAddress(), text);
            synchronized (queue) {
                queue.addElement(message);
                queue.notifyAll();
            }
            MessageListener l = listener;
            if (l != null) {
                l.notifyIncomingMessage(this);
            }
        }
    }

    /** sends text as a short message to the program's port on this machine */
    public static void deliver(int port, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        DatagramSocket out = new DatagramSocket();
        try {
            out.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        } finally {
            out.close();
        }
    }

    /** command line: <port> <text> */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java org.microemu.cldc.sms.Connection <port> <text>");
            System.exit(2);
        }
        deliver(Integer.parseInt(args[0]), args[1]);
    }

    private static final class Text implements TextMessage {
        private final String address;
        private final String payload;

        Text(String address, String payload) {
            this.address = address;
            this.payload = payload;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return payload;
        }
    }
}
