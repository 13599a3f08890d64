/**
 * A Handler that also declares layout, submit and validity callbacks.
 */
public interface TextInputHandler extends Handler
{
    public void getLayout();

    public void onSubmit(String text, String chattext, String nick);

    public boolean isValid();
}
