/**
 * Handles UI commands.
 */
public interface Handler
{
    public void handle(UiCommand command);
}
