/*
 * Copies bytes from a caller-supplied input stream into a fixed-name file under a root directory,
 * while a media Player created on that same file reads from it. setRootDir must run first, because
 * it builds both locators for the file; isReady reports whether it has run. openPlayer opens the
 * file for writing, starts a thread that executes run, and returns the player. run copies the
 * stream in chunks until end of stream, a read failure, or close2 sets the shared closed flag.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Pipes an audio input stream through a FIFO file so that a Player can play it.
 */
public final class AudioFifoPipe implements Runnable {
        public static String fifoUri = null;
        /**
         * Locator handed to Manager.createPlayer, built from the same root and file name as
         * fifoUri but with two slashes after the scheme instead of three.
         */
        public static String fifoPath = null;

        private FileConnection fifoFile = null;
        private OutputStream fifoOutput = null;

        // Stream provided by the controlling object
        private InputStream sourceStream = null;
        /**
         * Set by close2 and checked by both loops in run, so the copy thread stops at its next
         * check.
         */
        private boolean closed = false;
        private static String rootDir = null;

        public static void setRootDir(String p)
        {
                rootDir = p;
                fifoUri = "file:///" + rootDir + "/^buffer-fifo0.mp4";
                fifoPath = "file://" + rootDir + "/^buffer-fifo0.mp4";
        }

        /**
         * Stores the stream for run, opens the file, and starts the feeding thread before it
         * creates the player, so data may already be flowing when the player appears. If the file
         * cannot be opened, no thread is started.
         */
        public final Player openPlayer(InputStream pipedStream) throws Exception
        {
                this.sourceStream = pipedStream;

                try {
                        this.fifoFile = (FileConnection) Connector.open(fifoUri, Connector.READ_WRITE);
                        this.fifoOutput = fifoFile.openOutputStream();
                }
                catch (Exception ex) {
                        // The cause is not attached, so callers see only this message.
                        throw new MediaException("Cannot open Audio FIFO");
                }

                // Asynchronous start
                new Thread(this).start();

                return Manager.createPlayer(fifoPath);
        }

        /**
         * Each close failure is logged under its own code and does not stop the closes that
         * follow. Nulling each field makes a second call skip what is already closed.
         */
        public final void close2()
        {
                // This is set before anything is closed, so run exits at its next check instead of
                // retrying a write.
                this.closed = true;
                if (this.sourceStream != null) {
                        try {
                                this.sourceStream.close();
                        }
                        catch (Exception ignore) {
                                DrmHandler.getPlatform().logException(3701, ignore);
                        }
                        this.sourceStream = null;
                }
                if (this.fifoOutput != null) {
                        try {
                                this.fifoOutput.close();
                        }
                        catch (Exception ignore) {
                                DrmHandler.getPlatform().logException(3702, ignore);
                        }
                        this.fifoOutput = null;
                }
                if (this.fifoFile != null) {
                        try {
                                this.fifoFile.close();
                        }
                        catch (Exception ignore) {
                                DrmHandler.getPlatform().logException(3703, ignore);
                        }
                        this.fifoFile = null;
                }
        }

        // Feeding the FIFO
        public final void run()
        {
                try {
                        final int buffSize = 2048;
                        byte[] buff = new byte[buffSize];
                        while (!this.closed) {
                                // Blocks until some data is available; -1 indicates EOF
                                int rc;
                                try {
                                        rc = this.sourceStream.read(buff);
                                        if (rc == -1) {
                                                // At end of stream the thread ends without closing
                                                // anything; releasing the resources is left to
                                                // close2.
                                                break;
                                        }
                                        Thread.yield();
                                }
                                catch (Exception ex) {
                                        DrmHandler.getPlatform().logException(3704, ex);
                                        return;
                                }

                                //
                                // Then write to the FIFO, retrying while it stays writable
                                //
                                while (!this.closed) {
                                        // The same chunk is written again until a write succeeds,
                                        // closed becomes true, or a give-up case below leaves the
                                        // loop. After any exit, the outer loop reads the next
                                        // chunk unless closed is set.
                                        try {
                                                this.fifoOutput.write(buff, 0, rc);
                                                Thread.yield();
                                                break;
                                        }
                                        catch (IOException ex) {
                                                try {
                                                        // A retry happens only while the file still reports
                                                        // itself writable. Otherwise the failed chunk is
                                                        // dropped and reading resumes with the next one.
                                                        if (this.closed || !this.fifoFile.canWrite()) {
                                                                // Give up when closing or when the FIFO is no longer writable
                                                                DrmHandler.getPlatform().logException(3705, ex);
                                                                break;
                                                        }

                                                        // delay
                                                        try {
                                                                // A write that keeps failing while the file stays
                                                                // writable is retried about once per second.
                                                                Thread.sleep(1000);
                                                        }
                                                        catch (Exception ignore) {
                                                                // An interrupted sleep drops the chunk instead of
                                                                // retrying.
                                                                break;  // no reason to get stuck
                                                        }
                                                }
                                                catch (Exception ex2) {
                                                        DrmHandler.getPlatform().logException(3706, ex2);
                                                        break;
                                                }
                                        }
                                }
                        }
                }
                catch (Throwable ex) {
                        DrmHandler.getPlatform().logException(3707, ex);
                }
        }

        public static boolean isReady() {
                if (rootDir != null) return true;
                else return false;
        }
}
