/**
	Parsed text entry document.
*/
public final class TextEntryDocument extends AbstractEntryList{
	public String[] fields=null;
	public boolean edited=false;
	public String firstText=null;
	public String secondText=null;
	
	/** @return	String debug form */
	public final String getLabel(){
		return "GenericTextEntryDocument";
	}

	/**
		@return TRUE if 9 field document definition, else 7 field.
	*/
	public final boolean hasExtendedFields(){
		// Only 7- or 9-field directives pass isValid, so anything that is not 9 is treated as 7.
		return (fields.length==9);
	}

	public boolean isSelectable(){
		return false;
	}
	
	/**
		Test if directive is valid.
		
		@param list String fields in directive expression.
		
		@return TRUE if directive is valid.
	*/
	public static boolean isValid(String[] list){
		// Field count is 7 or 9.
		return (list.length==7 || list.length==9) &&
			list[0].startsWith("generic_textentry_page://");
	}

	/**
		Instantiate necessary fields.
		
		@param dir	Directive fields.
	*/
	public TextEntryDocument(String[] dir){
		super(0);
		fields=dir;
		
		// Fields are converted in place, so the caller's array changes too. At least 6 fields are
		// needed.
		fields[2]=StreamUtil.convertBrToNewlines(fields[2]);
		fields[5]=StreamUtil.convertBrToNewlines(fields[5]);
		
		if(fields.length>8){
			fields[8]=StreamUtil.convertBrToNewlines(fields[8]);
		}
	}
	
	public void setTexts(String t1, String t2){
		// edited stays true once any text has been set.
		edited=true;
		firstText=t1;
		secondText=t2;
	}
}
