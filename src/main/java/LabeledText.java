/**
 * A menu command that can be used to label items.
 */
public class LabeledText extends UiCommand {

	/**
	 * Specifies whether the text label should be used as a value label.
	 */
	private boolean useSuperText;

	/**
	 * An additional text label. If value labels are used, this will be the name
	 * label.
	 */
	public String label2 = null;

	/**
	 * Creates a new labeled text item.
	 * 
	 * @param text
	 *            the label text
	 * @param useSuperText
	 *            label usage flag: <code>true</code> to have the text label
	 *            work as the value label, or <code>false</code> to work as the
	 *            name label
	 * @param name
	 *            an optional name label (<code>null</code> for no additional
	 *            label)
	 */
	public LabeledText(String text, boolean useSuperText, String name) {
		super(text);

		this.useSuperText = useSuperText;
		this.label2 = name;
	}

	/**
	 * @return the label as set in the constructor, or the default label if
	 *         value labels are used
	 */
	public final String getLabel() {
		return (useSuperText ? super.getLabel() : label);
	}

	/**
	 * @return the same label as {@link #getLabel()}
	 */
	public final String getShortLabel() {
		return getLabel();
	}
}
