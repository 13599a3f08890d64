/**
 * Decides whether a keypair must be generated and, if so, generates it on a background thread
 * while a busy, command-less prompt is shown. ensureKeypair returns true when nothing has to be
 * done; otherwise it stores the callback, shows the prompt and starts run. run finishes the
 * license session and hands the callback to Navigator.onKeypairReady. On failure an error prompt
 * with a back command sends its result to accept, which returns to the home screen.
 */
public final class KeyRegenerationTask implements Runnable, ResultHandler {
	
	public TitledOption callback = null;



	public final boolean ensureKeypair(TitledOption callback) {
		
		this.callback = callback;
		LicenseClock clock;
		(clock = LicenseClock.getInstance()).clearSession();
		String keypair;
		// Generation is skipped only when the stored keypair loads (getStoredKeypair answers null)
		// and the regenerateKeypair setting is off; a missing or unreadable keypair leads to generation.
		if ((keypair = clock.getStoredKeypair()) == null && !AppBase.getInstance().config.getBoolean("regenerateKeypair", false)) {
			
			return true;
		}
		startGeneration();
		return false;
	}
	
	public final void accept(Object result) {
		
		if (result == Command2.MSG_BACK) {
			
			Navigator.getInstance().showHome();
		}
	}
	
	private void startGeneration() {
		
		MediaPlayback.getInstance().release();
		UiManager.getInstance().showDialog(AppBase.getString("reg.title"), AppBase.getString("reg.gen.2"), null, null, null);
		UiManager.setBusy(true);
		UiManager.setInteractive(false);
		if (UiManager.getInstance().currentScreen instanceof ItemScreen) {
			
			((ItemScreen) UiManager.getInstance().currentScreen).setAnimationDelay(500L);
		}
		Thread thread;
		(thread = new Thread(this)).setPriority(10);
		thread.start();
	}

	public final void run() {
		
		try {
			
			LicenseClock.getInstance().finishSession();
			if (AppBase.hasString("reg.gen.4")) {
				
				UiManager.getInstance().showDialog(
						AppBase.getString("reg.title"), AppBase.getString("reg.gen.4"), 
						null, null, null
				);
			}
			Navigator.getInstance().onKeypairReady(callback);
			return;
		} 
		catch (Throwable e) {
			
			// Any Throwable, errors included, ends here, and the callback is then never passed on.
			UiManager.getInstance().showDialog(
					AppBase.getString("reg.title.error"), 
					new StringBuffer().append(
							AppBase.getString("reg.gen.err")).append(" ").append(e.toString())
					.toString(), 
					Command2.MSG_BACK, null, this
			);
			return;
		}
		
	}
	
}
