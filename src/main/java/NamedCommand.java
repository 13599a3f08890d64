/** A concrete Command2 that offers the constructors of Command2. */
public final class NamedCommand extends Command2 {
	public NamedCommand (String label, int priority)
		{ super (label, priority); }
	public NamedCommand (String label)
		{ super (label); }
	public NamedCommand (String label, String longLabel)
		{ super (label, longLabel); }
}
