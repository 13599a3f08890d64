/**
 * Holds two values next to the flag kept by FlagHolder; either value may be null.
 */
public class LinkedPair extends FlagHolder {
    public NumberValue first;
    public NumberValue second;

    public LinkedPair(boolean flag, NumberValue n1, NumberValue n2) {
        super(flag);
        first = n1;
        second = n2;
    }
}
