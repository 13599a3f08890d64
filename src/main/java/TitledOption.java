/** titled option. */
public class TitledOption
extends Command2
{
	private boolean useBase;

	public String label2;

	public boolean selected;

	/** ctor. */
	public TitledOption(String text, boolean shortMode, String label2)
	{
		super(text);
		
		this.useBase = shortMode;
		this.label2 = label2;
	}
	
	/**
	 * When useBase is set the base class label is used, otherwise the label field; getShortLabel
	 * returns the same value.
	 */
	public final String getLabel()
	{
		if (useBase)
			return super.getLabel();
		else
			return label;
	}
	
	public final String getShortLabel()
	{
		return getLabel();
	}
}
