/*
 * Drives registration. register decides whether anything must be sent and, if so, hands off to a
 * handler that shows a wait prompt and works on a max-priority thread. RegistrationStarter
 * refreshes the key data, then runs ServerRegistration on the same thread. ServerRegistration
 * posts a request to each server not yet activated and, on success, launches the midlet stored by
 * register. On failure an error prompt targets the handler, so back stops the application and any
 * other command retries.
 */
import java.io.InputStream;

public final class RegistrationManager {
    public LabeledText midlet = null;

    /**
     * Returns true only when no key exists, regeneration is off and every server is activated.
     * Otherwise background work starts and false is returned, with the midlet launched later on
     * success.
     */
    public final boolean register(LabeledText midlet) {
        this.midlet = midlet;

        // do we have a private key?
        KeyManager controller = KeyManager.getInstance();
        controller.resetSession();
        String key = controller.readKey();

        if (key == null && !Application.getInstance().config.readSetting("regenerateKeypair", false)) {
             // we may have all servers activated, so we can skip this part
             if (!allTasksDone()) {
			     // register with the servers that are still pending
				 new ServerRegistration().handle(AppCommand.msgOkCmd);
                 return false;
			 }
             return true;
        } else {
             // a key exists or regeneration was requested: refresh the key data, then register
             new RegistrationStarter().handle(AppCommand.msgOkCmd);
             return false;
        }
    }
	
	private static void prepareDialog(boolean pleaseWait) {
        DisplayManager.setMuted(true);
        DisplayManager.setPaused(false);

        if (pleaseWait && DisplayManager.getInstance().getDisplay() instanceof AnimatedScreen) {
            ((AnimatedScreen) DisplayManager.getInstance().getDisplay()).setAnimationDelay(500L);
        }
	}

    /**
     * An empty server list counts as done.
     */
    private static boolean allTasksDone() {
        RegistrationServer[] servers = Application.getInstance().config.servers;

        for (int i = 0; i < servers.length; i++)
            if (!servers[i].isActivated())
                return false;
        
        return true;
	}
	
    // registers this installation with every registration server that is not yet activated
    final class ServerRegistration implements Runnable, Handler {
		private final RegistrationManager owner;
        public ServerRegistration() { owner = RegistrationManager.this; }

        private boolean succeeded = false;

        public final void handle(AppCommand idx) {
            if (idx == AppCommand.msgBackCmd) {
                AppController.getInstance().setRunning(false);
                return;
            } 
            
            // Set only after a successful run, which then calls handle so the midlet starts
            // instead of registering again.
            if (succeeded) {
                AppController.getInstance().runAsync(owner.midlet);
                return;
            }
            DisplayManager.getInstance().showPrompt(Application.translate("reg.title"),
                      Application.translate("reg.gen.4"), null, null, null, false);
            
			prepareDialog(false);
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		public final void run() {
			try {
				ResourceListener listener = new ResourceListener() {
					// 0 while a request is pending, 1 after a failure, 2 after a DONE reply;
					// postRequest polls it.
					private int status = 0;
					private TaskRunner worker = null;
					private String errorMessage = "OK";

					public final void onStreamReady(InputStream in, int length, String encoding) {
						try {
							byte[] data = StreamUtil.readBytes(in, length);
							// A missing encoding falls back to ISO8859_1. The reply is trimmed and
							// compared ignoring case, so " done\n" also succeeds.
							String ret = new String(data, encoding == null ? "ISO8859_1" : encoding).trim();

							// expect a done as return string
							if (ret.toUpperCase().equals("DONE"))
								status = 2;
							else
								fail(Application.translate("registration.server.err") + " " + ret);
						} catch (Exception e) {
							Application.logError(202,e);
							fail(e.toString());
						}
					}
					
					public final void onFailure(int code, String message) {
						fail(message);
					}
					
					private void fail(String error) {
						if (worker != null)
							worker.cancel();
						Application.logError(201, error);

						errorMessage = error;
						status = 1;
					}

					// sends the registration request to each server that is not yet activated
					public final void submitRegistration(int version) throws Exception {
						String md5 = "" + KeyManager.getInstance().getChecksum();
						String ip = Application.getPlatformId();

						String key = KeyManager.getInstance().getUserKey();

						RegistrationServer[] servers = Application.getInstance().config.servers;

						// Each server is marked registered right after its request succeeds. The
						// first failure throws, leaving later servers unsent and earlier ones
						// marked.
						for (int i = 0; i < servers.length; i++) {
							if (!servers[i].isActivated()) {
								postRequest(servers[i].registrationCode, md5, ip, key, version);
								servers[i].setRegistered(true);
							}
						}
					}

					private void postRequest(String code, String md5, String ip, String key, int version) throws Exception {  

						// A code without a question mark gets one before the parameters; a code
						// that already carries a query gets an ampersand.
						char p_symbol = code.indexOf('?') == -1 ? '?' : '&';    

						String URL = code
										   + p_symbol
										   + "userkey="+key
										   + "&md5="+md5
										   + "&ver="+version
				                           + "&inst="+InstallInfo.getVersionTag();
                        if (ip != null)
                           URL += "&ip="+ip;

						// Reset so a status left from the previous server does not end the wait at
						// once.
						status = 0;

						long timeout = Application.getInstance().config.readSetting("timeout.registration", 30);
						worker = new TaskRunner();
						worker.startLoad(URL, this, TaskRunner.debug, timeout);


						// Waits in 100 ms steps until a callback changes status; the timeout
						// setting, 30 by default, is handed to the TaskRunner.
						while (status == 0)
							Thread.sleep(100L);

						if (status != 1)
						{
							Thread.sleep(500L); // give a late failure callback time to arrive
							if (status == 1)
								Application.logError(203); // failure was reported after success
						}

						if (worker != null)
							worker.cancel();

						// Also true for a failure arriving during the 500 ms grace period, so that
						// case is logged and then thrown as well.
						if (status == 1)
							throw new Exception(errorMessage);
					}
				};

                listener.submitRegistration(BuildInfo.getVersionCode());

                succeeded = true;
				handle(AppCommand.downloadDoneShopCmd); // resume operation now that registration succeeded
			}  catch (Exception ex) {
                DisplayManager.getInstance().showPrompt(Application.translate("reg.title.error"),
                      Application.translate("reg.gen.err")+" "+ex.toString(), 
                      AppCommand.msgBackCmd, null, this, true);
            }
		}

    }

	// refreshes the key data and then runs the server registration
    final class RegistrationStarter implements Runnable, Handler {
        private final RegistrationManager owner;
        public RegistrationStarter() { owner = RegistrationManager.this; }

        public final void handle(AppCommand idx) {
            if (idx == AppCommand.msgBackCmd) {
                AppController.getInstance().setRunning(false);
                return;
            }

            BackgroundTask.getInstance().close();
            
            DisplayManager.getInstance().showPrompt(Application.translate("reg.title"),
                      Application.translate("reg.gen.2"), null, null, null, false);
            
			prepareDialog(true);
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		public final void run() {
			try {
                KeyManager.getInstance().refresh();
				if (Application.hasTranslation("reg.gen.4"))
				{
					DisplayManager.getInstance().showPrompt(Application.translate("reg.title"),
											  Application.translate("reg.gen.4"), null, null, null, false);
				}
                
                // run is called directly, not handle, so work continues on this thread without
                // another prompt. Its own errors name the ServerRegistration as handler, while
                // errors from refresh retry the whole sequence through this handler.
                ServerRegistration rh = owner.new ServerRegistration();
                rh.run();
			} catch (Throwable t) {
				DisplayManager.getInstance().showPrompt(Application.translate("reg.title.error"),
				                      Application.translate("reg.gen.err")+" "+t.toString(), 
				                      AppCommand.msgBackCmd, null, this, true);
			}
		}

    }

}
