/** A concrete UiCommand that offers the constructors of UiCommand. */
public final class NamedCommand extends UiCommand {
	public NamedCommand (String label, int priority)
		{ super (label, priority); }
	public NamedCommand (String label)
		{ super (label); }
	public NamedCommand (String label, String longLabel)
		{ super (label, longLabel); }
}
