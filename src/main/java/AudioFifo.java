/*
 * Copies an input stream into a file on a background thread and returns a media Player that reads
 * that same file, so playback can start while data is still arriving. setBasePath must be called
 * first, since it builds both the write URI (three slashes) and the player URI (two slashes).
 * playFrom opens the file for writing, starts run on a new thread and creates the player. run
 * copies 2048-byte chunks until end of input, a read error or the closed flag, and close2 sets
 * that flag and releases each resource.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AudioFifo implements Runnable {

	public static String fifoUri;
	public static String playerUri;
	private FileConnection fifoConnection;
	private OutputStream fifoOutput;
	private InputStream source;
	/**
	 * Set by close2 and checked by both loops in run so copying stops at the next pass.
	 */
	private boolean closed;
	
	private static String basePath;
	
	public static void setBasePath(String s) {
		basePath = s;
		fifoUri = "file:///" + basePath + "/^buffer-fifo0.mp4";
		playerUri = "file://" + basePath + "/^buffer-fifo0.mp4";
	}

	/**
	 * The source is stored before the thread starts because run reads it; if the file cannot be
	 * opened, the error is logged and rethrown as a MediaException, and no thread is started.
	 */
	public final Player playFrom(final InputStream is) throws Exception {
		source = is;
		try {
			fifoConnection = (FileConnection) Connector.open(fifoUri, Connector.READ_WRITE);
			fifoOutput = fifoConnection.openOutputStream();
		} catch (Exception e) {
			System.out.println("Audio FIFO trace:");
			e.printStackTrace();
			throw new MediaException("Cannot open Audio FIFO");
		}
		(new Thread(this)).start();
		return Manager.createPlayer(playerUri);
	}
	
	/**
	 * Each resource is closed and nulled on its own, so a failure on one is logged under its own
	 * code and does not stop the others.
	 */
	public final void close2() {
		closed = true;
		if (source != null) {
			try {
				source.close();
			} catch (Exception e) {
				DrmAgent.getContext();
				DrmAgent.logErrorWithCause(3701, e);
			}
			source = null;
		}
		if (fifoOutput != null) {
			try {
				fifoOutput.close();
			} catch (Exception e) {
				DrmAgent.getContext();
				DrmAgent.logErrorWithCause(3702, e);
			}
			fifoOutput = null;
		}
		if (fifoConnection != null) {
			try {
				fifoConnection.close();
			} catch (Exception e) {
				DrmAgent.getContext();
				DrmAgent.logErrorWithCause(3703, e);
			}
			fifoConnection = null;
		}
	}
	
	public final void run() {
		try {
		byte[] buf = new byte[2048];
		while (!closed) {
			int r = 0;
			try {
				// End of input ends the thread without closing the output; close2 does that.
				if ((r = source.read(buf)) == -1) {
					return;
				}
				Thread.yield();
			} catch (Exception e) {
				DrmAgent.getContext();
				DrmAgent.logErrorWithCause(3704, e);
				return;
			}
			// retry the write while the FIFO is still writable
			while (!closed) {
				try {
					fifoOutput.write(buf, 0, r);
					Thread.yield();
					break;
				} catch (IOException e) {
					try {
						if (closed || !fifoConnection.canWrite()) {
							DrmAgent.getContext();
							DrmAgent.logErrorWithCause(3705, e);
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e2) {
							break;
						}
					} catch (Exception e3) {
						DrmAgent.getContext();
						DrmAgent.logErrorWithCause(3706, e3);
						break;
					}
				}
			}
		}
		} catch (Throwable t) {
			DrmAgent.getContext();
			DrmAgent.logErrorWithCause(3707, t);
		}
	}

	public static boolean hasBasePath() {
		return basePath != null ? true : false;
	}

}
