public abstract class AbstractWorker implements ResultHandler {
    public abstract void execute();
    public abstract void halt();

    public void onFinish()
    {
    }

    public void accept(Object arg)
    {
        // Hand the argument to the navigator.
        Navigator.commandNotHandled(arg);
    }
}
