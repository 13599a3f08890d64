/*
 * An lcdui Form with one text field and two soft commands, each bound to a UiCommand. Choosing a
 * command runs the matching action on a new AsyncRunner with the stored navigator. getText reads
 * back whatever the user has typed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends Form implements CommandListener {
	private TextField input;
	private Handler navigator;

	private Command firstCommand;
	private Command secondCommand;

	private UiCommand firstAction;
	private UiCommand secondAction;

	public Object tag = null;

	public TextInputForm(Handler
	                    navigator, String title, String text, String hint, UiCommand
	                    firstAction, UiCommand secondAction) {
		super(title);
		this.navigator = navigator;

		// Input is capped at 50 characters, and predictive entry is turned off.
		input = new TextField(text, hint, 50, TextField.NON_PREDICTIVE);
		append(input);

		this.firstAction = firstAction;
		this.secondAction = secondAction;

		// The first action becomes a BACK command and the second an OK command, both at priority 1
		// and labelled with their short labels.
		firstCommand = new Command(firstAction.getShortLabel(), Command.BACK, 1);
		secondCommand = new Command(secondAction.getShortLabel(), Command.OK, 1);

		addCommand(firstCommand);
		addCommand(secondCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Any command other than firstCommand runs secondAction, not only secondCommand.
		if(command == firstCommand) {

			new AsyncRunner().start(navigator, firstAction);
		} else new AsyncRunner().start(navigator, secondAction);
	}

	public final String getText() {
		return input.getString();
	}
}
