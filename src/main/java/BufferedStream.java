import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pulls bytes from a source stream, pushes them to a local file, and gives
 * back a read stream for consumption. Reading waits until enough data has been
 * buffered, and a new source stream can be attached later on.
 */
public final class BufferedStream {
    public int writePos;
    private int readPos;
    private int totalLength;
    private int rateHint;
    private String name;

    private Surface surface;
    private RateLimiter limiter;
    private InputStream source;
    private OutputStream sink;
    private boolean running;
    public IOException sourceError;
    public IOException writeError;
    public IOException readError;
    private boolean stopped;
    private InputStream readStream;
    private Feeder feeder;
    private OutputStream outputStream;
    private long nextTick;
    private Object lock = new Object();

    /// rate limiter
    private int window;
    private int limitValue;
    private int initialLimit;
    private boolean enforce;
    /**
     * Transitory indicator of whether the limiter is waiting.
     *
     * When starting the stream, this remains true until the minimum amount of data has been
     * buffered. Afterwards, it turns true and false depending on the data availability.
     */
    private boolean waiting;
    public boolean useTempFile = false;
    public boolean restarting;

    public BufferedStream(InputStream is, String baseName, int totalLen, int rate, Surface surface,
                          int initialLimit, int rateWindow, boolean enforce) {
        this.source = is;
        this.name = baseName;
        this.limitValue = initialLimit;
        this.totalLength = totalLen;
        this.rateHint = rate;
        this.surface = surface;
		this.initialLimit = this.limitValue;
        this.window = rateWindow;
        this.enforce = enforce;
    }

    private void updateSurface() {
        long now = System.currentTimeMillis();
		if (surface != null) {
			if (nextTick < now || writePos == this.totalLength) {
				nextTick = now + 100L;
				try {
					surface.setRegion(readPos, writePos, totalLength, this.limitValue, this.waiting);
				} catch (Exception e) {
					AppBase.logError(311, e);
				}
			}
		}
    }

    /**
     * Closes the source stream; a hard close also closes the sink and the read stream.
     */
    public final IOException close(boolean hard) {
        IOException result = null;

        if (!this.stopped) {
            if (hard) {
                this.stopped = true;
            }
			
			// some time to adjust before files are actually released
			try {
				if (this.waiting) Thread.sleep(200);
				if (this.waiting) Thread.sleep(200);
			} catch (Exception e) {
			}	

            if (hard && this.sink != null) {
				try {
					this.sink.close();
				} catch (IOException e) {
					AppBase.logError(314, e);
					result = e;
				}
				this.sink = null;
			}
			if (this.source != null) {
				try {
					this.source.close();
				} catch (IOException e) {
					AppBase.logError(315, e);
				}
				this.source = null;
			}

			if (hard && this.readStream != null) {
				try {
					this.readStream.close();
				} catch (IOException e) {
					AppBase.logError(316, e);
				}
				this.readStream = null;
			}

			this.outputStream = null;
			this.surface = null;
		}

		return result;
	}

	/**
	 * Opens the local bytes as input stream and limits reading on not buffered bytes.
	 */
	public final InputStream getInputStream() throws IOException {
		// open according to mode on storage
		InputStream in = ((StreamSource) this.outputStream).openStream();

		// wrap and read data after open
		this.readStream = new WrappedInputStream(in, WrappedInputStream.isSkipEnabled()) {
			public final int read(byte[] buffer, int index, int amount) {
				// don't read while a restart is pending
				while (BufferedStream.this.restarting && !BufferedStream.this.stopped) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}

				// exit now?
				if (BufferedStream.this.sourceError != null || BufferedStream.this.writeError != null || BufferedStream.this.stopped) {
					return -1;
				}

                int buffered = BufferedStream.this.writePos - BufferedStream.this.readPos;
                if (buffered < 9000) {
                    BufferedStream.this.waiting = true;

                    // fix the limiter
                    RateLimiter limiter = BufferedStream.this.limiter;
                    limiter.setLimit(BufferedStream.this.totalLength == -1 ? -1 : BufferedStream.this.totalLength - BufferedStream.this.writePos);

                    // prebuffer data before usage
                    while (BufferedStream.this.running && !BufferedStream.this.stopped && !limiter.tryAcquire(BufferedStream.this.writePos - BufferedStream.this.readPos, BufferedStream.this.window)) {
                        BufferedStream.this.updateSurface();
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                        }
                    }
                    BufferedStream.this.waiting = false;
                    BufferedStream.this.nextTick = 0;
                    BufferedStream.this.updateSurface();

                    // no data arrived? at the end of the stream?
                    if (BufferedStream.this.writePos == BufferedStream.this.readPos) {
                        return BufferedStream.this.running ? 0 : -1;
                    }
                }

				// exit?
				if (BufferedStream.this.stopped) {
					return -1;
				}

				try {
					try {
						// read only what's known as written
						int avaliable = BufferedStream.this.writePos - BufferedStream.this.readPos;
						amount = Math.min(amount, avaliable);

						// synchronize with the writer
						synchronized (BufferedStream.this.lock) {
							amount = super.read(buffer, index, amount);
						}

						// increase only when bytes are read
						if (amount > 0) {
							BufferedStream.this.readPos += amount;
							BufferedStream.this.updateSurface();
						}
						return amount;
					} catch (IOException e) {
						// store for writer to recognize it and all readers to stop
						if (BufferedStream.this.sourceError == null) {
							BufferedStream.this.sourceError = e;
						}
						throw e;
					}
				} catch (Throwable e) {
					AppBase.logError(312, e);
				}

				return -1;
			}
		};
		return this.readStream;
	}

	/**
	 * Starts read & write threads for data transfer and blocks.
	 */
    public final void start() throws Exception {
        this.running = true;

        // no feeder prepared yet? then use the builtin stream source
        if (this.feeder == null) {
            this.setStartOffset(0);
        }

        this.limiter = new RateLimiter(this.initialLimit, this.totalLength, this.rateHint, this.enforce);
		Thread thread = new Thread(this.feeder);
		thread.start();

        this.waiting = true;
        while (this.running && !this.stopped && !this.limiter.tryAcquire(this.writePos - this.readPos, this.window)) {
            try {
                this.updateSurface();
                Thread.sleep(100);
                Thread.yield();
				this.limitValue = this.limiter.currentLimit;
            } catch (Exception e) {
            }
        }
        this.waiting = false;
        this.updateSurface();
    }

	/**
	 * Opens and caches the enough data at the beginning.
	 */
	public final void setStartOffset(int bytesToCopy) throws Exception {
		this.feeder = new Feeder();
		this.feeder.fillTo(bytesToCopy);
	}

	/**
	 * Copies the source stream into the local storage.
	 */
	private final class Feeder implements Runnable {
		public byte[] buffer = new byte[4096];

		Feeder() throws Exception {
			try {
				if (BufferedStream.this.useTempFile) {
					if (AppBase.getInstance().exists(BufferedStream.this.name)) {
						BufferedStream.this.writePos = (int) AppBase.getInstance().openStorage(BufferedStream.this.name).getSize();
					}
					FileStore entry = AppBase.getInstance().openStorage(BufferedStream.this.name);
					BufferedStream.this.outputStream = entry.openTempOutput();
				} else {
					FileStore entry = AppBase.getInstance().openStorage(BufferedStream.this.name);
					BufferedStream.this.outputStream = entry.openOutput();
				}
				BufferedStream.this.sink = BufferedStream.this.outputStream;
			} catch (Exception e) {
				String msg = e.toString();
				Exception error = e;
				boolean isSame = msg.equals(error.getClass().getName());
				if (isSame) {
					error = new IOException(new StringBuffer().append("cannot open: ").append(BufferedStream.this.name).toString()); // show file
				}
				throw error;
			}
		}

		/**
		 * Reads from the source stream and stores all bytes on storage.
		 */
		public final void run() {
			while (!BufferedStream.this.stopped) {
				try {
					int wr;
					wr = this.fill();
					if (wr == -1) {
						break;
					}

					Thread.yield();
				} catch (Exception e) {
					if (!BufferedStream.this.stopped) {
						AppBase.logError(310, e);

						BufferedStream.this.nextTick = 0; // no delay
						BufferedStream.this.updateSurface();
					}
					break;
				}
			}

			// finished unless a read error is stored
			if (BufferedStream.this.readError == null) {
				BufferedStream.this.running = false;
			}
		}

		/**
		 * Reads one bucket from the source and appends it to the sink.
		 */
		private int fill() throws IOException {
			// already stopped?
			if (BufferedStream.this.stopped) {
				return -1;
			}

			// read into memory until bucket is full
			int bytesToRead = 0;
			boolean eof = false;
			try {
				// read entire bucket!
				while (!eof && bytesToRead != this.buffer.length) {
					// exit now?
					if (BufferedStream.this.stopped) {
						break;
					}

					// how long can this be?
					int remaining = BufferedStream.this.totalLength == -1 ? this.buffer.length - bytesToRead : BufferedStream.this.totalLength - BufferedStream.this.writePos - bytesToRead;
					int gotBytes = Math.min(this.buffer.length - bytesToRead, remaining);
					if (gotBytes == 0) {
						break;
					}

					gotBytes = BufferedStream.this.source.read(this.buffer, bytesToRead, gotBytes);
					if (gotBytes == -1 && BufferedStream.this.totalLength != -1) {
						throw new IOException("EOS");
					}
					eof = gotBytes == -1;
					if (gotBytes > 0) {
						bytesToRead += gotBytes;
					}

					// stop reading once all permitted data has arrived
					if (gotBytes == remaining && BufferedStream.this.totalLength != -1) {
						break;
					}

					Thread.yield();
				}
			} catch (IOException e) {
				AppBase.logError(317, e);
				if (BufferedStream.this.readError == null) {
					BufferedStream.this.readError = e;
				}
				throw e;
			}

			// abort silently
			if (BufferedStream.this.stopped) {
				return -1;
			}

			// nothing read? then skip this
			if (bytesToRead > 0) {
				// persist the data
				try {
					// the readers use the same lock
					synchronized (BufferedStream.this.lock) {
						BufferedStream.this.sink.write(this.buffer, 0, bytesToRead);
						BufferedStream.this.sink.flush(); // always flush, received bytes are valuable!
					}

					// update global position
					BufferedStream.this.writePos += bytesToRead;

					BufferedStream.this.updateSurface();
				} catch (IOException e) {
					AppBase.logError(318, e);
					if (BufferedStream.this.writeError == null) {
						BufferedStream.this.writeError = e;
					}
					throw e;
				}
			}

			// don't continue if we've got the last
			return bytesToRead > 0 ? bytesToRead : -1;
		}

		/**
		 * Fill the cache from current position to enough room.
		 */
		public final void fillTo(int bytesToCopy) throws IOException {
			// enough?
			if (bytesToCopy == 0) {
				return;
			}

			// set false on abort
			BufferedStream.this.running = true;

			// read from file until threshold is reached
			while (!BufferedStream.this.stopped && BufferedStream.this.writePos < bytesToCopy) {
				int bytesWritten;

				bytesWritten = this.fill();

				Thread.yield();
				BufferedStream.this.updateSurface();

				// exit loop
				if (bytesWritten == -1) {
					// abort if we need more data
					BufferedStream.this.running = false;
					if (!BufferedStream.this.stopped) {
						throw new IOException("EOS at " + BufferedStream.this.writePos);
					}
					break;
				}
			}
			BufferedStream.this.running = false;

		}
	}

    /**
     * Attaches a new source stream on top of the already stored data and
     * keeps that data as cache.
     */
    public final void accept(InputStream newIs) {
        // limit to the remaining length
        this.limiter.setLimit(this.totalLength == -1 ? -1 : this.totalLength - this.writePos);
        this.source = newIs;
		this.readError = null;
		this.sourceError = null;
		this.writeError = null;

		Thread thread = new Thread(this.feeder);
		thread.start();

		// wait to reattach to new stream which continues at the end of my data
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		this.restarting = false;
	}
}
