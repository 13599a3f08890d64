import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Collects up to two text inputs from the user and submits them to a URL.
 */
public final class PhoneNumberForm extends Form implements CommandListener,
		ResultHandler {

	/** Interactive elements. */
	private TextField numberField = null, secondField = null;

	/** Command bindings of model. */
	private Command okCommand = null, cancelCommand = null;

	/** Field requirement markers. */
	private boolean phoneRequired = false;

	/** Reference to the form description. */
	private TextEntryDocument item = null;

	/** Reference to the input handler. */
	private Callback listener = null;

	/** Convenience value for user when form is used again. */
	private static String lastNumber = "", lastSecond = "";

	/** Creates a dialog form with fields. */
	public PhoneNumberForm() {
		super("");
	}

	/** Appends elements to the form for user input. */
	public final void init(TextEntryDocument config, Callback owner) {
		// Set title.
		super.setTitle(config.fields[1]);
		item = config;
		listener = owner;
		String message;
		// Attach short instructions to form.
		if ((message = config.fields[2].trim()).length() > 0) {
			UiManager.appendWrappedText(this, message);
		}
		// Attach primary field.
		int editFlags = TextField.NON_PREDICTIVE;
		String legend = config.fields[3].trim();
		if (legend.startsWith("<PN>")) {
			editFlags = TextField.NON_PREDICTIVE | TextField.PHONENUMBER;
			legend = legend.substring(4).trim();
		} else if (legend.startsWith("<PN:NA>")) {
			phoneRequired = true;
			editFlags = TextField.NON_PREDICTIVE | TextField.PHONENUMBER;
			legend = legend.substring(7).trim();
		}
		if (config.edited) {
			legend = config.firstText;
		} else if (legend.length() == 0) {
			legend = lastNumber;
		}
		numberField = new TextField(null, legend, 160, editFlags);
		this.append(numberField);
		// Attach extra text, if any.
		if ((message = config.fields[5].trim()).length() > 0) {
			UiManager.appendWrappedText(this, message);
		}
		// Attach secondary field, if necessary.
		if (config.hasExtendedFields()) {
			editFlags = TextField.NON_PREDICTIVE;
			legend = config.fields[7].trim();
			if (config.edited) {
				legend = config.secondText;
			} else if (legend.length() == 0) {
				legend = lastSecond;
			}
			secondField = new TextField(null, legend, 160, editFlags);
			this.append(secondField);
			// Attach second extra text.
			if ((message = config.fields[8].trim()).length() > 0) {
				UiManager.appendWrappedText(this, message);
			}
		}
		// Add commands.
		okCommand = new Command(Command2.SHOP_BACK.getShortLabel(),
				Command.BACK, 1);
		cancelCommand = new Command(config.fields[6], Command.OK, 1);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
	}

	/**
	 * Tests field format.
	 * @param data numeric string
	 * @return true for successful check
	 */
	private static boolean isValidPhone(String data) {
		return data.length() == 10 || data.length() == 11
				&& data.charAt(0) == '1';
	}

	public final void commandAction(Command c, Displayable s) {
		BackgroundTask runner = new BackgroundTask();
		// Go back.
		if (c == okCommand) {
			runner.start(listener, Command2.SHOP_BACK);
			return;
		}
		// Get primary text.
		String first = numberField.getString(), second = null;
		// Test value.
		if (phoneRequired && !isValidPhone(first)) {
			UiManager.getInstance().showDialog(
					AppBase.getString("shop.errPN"),
					AppBase.getString("shop.errPNMsg"),
					null, Command2.ERROR_DIALOG_OK, this);
			return;
		}
		// Build the URL.
		String url2;
		int r;
		if ((url2 = item.fields[4]).indexOf('?') == -1) {
			r = '?';
		} else {
			r = '&';
		}
		url2 = url2 + (char) r + "text1="
				+ StreamUtil.urlEncode(first);
		// Add secondary text.
		if (secondField != null) {
			url2 = url2 + "&text2="
					+ StreamUtil.urlEncode(second = secondField.getString());
		}
		// Set the form for the next visit.
		lastNumber = first;
		lastSecond = second;
		// Store the input.
		item.setTexts(first, second);
		// Show wait prompt and load the URL.
		UiManager.getInstance().showDialog(this.getTitle(),
				AppBase.getString("shop.inputWait"),
				Command2.CANCEL, null, listener);
		UiManager.setBusy(true);
		TitledOption step2 = new TitledOption("", false, url2);
		runner.start(listener, step2);
	}

	/**
	 * Handles replies from the platform dialogs.
	 */
	public final void accept(Object childAction) {
		if (childAction == Command2.ERROR_DIALOG_OK) {
			UiManager.getInstance().setCurrent2(this);
		}
	}
}
