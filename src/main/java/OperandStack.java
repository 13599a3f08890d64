import java.util.Vector;

/**
 * Operand stack of the licence script machine. It holds numbers (Long), data (byte[]), values
 * copied from slots, and return addresses (Integer) that mark a call frame. Popping from an empty
 * stack or popping a value of the wrong kind ends the script with VMException 924, the code the
 * machine uses for malformed code.
 */
public final class OperandStack {
    private Vector items = new Vector();

    public final void push(long value) {
        items.addElement(new Long(value));
    }

    public final void push(byte[] data) {
        items.addElement(data);
    }

    public final void push(Object value) {
        items.addElement(value);
    }

    /** Pushes a return address, which marks the frame of a call. */
    public final void push(int address) {
        items.addElement(new Integer(address));
    }

    public final Object popObject() throws VMException {
        if (items.isEmpty()) {
            throw new VMException(924);
        }
        Object top = items.lastElement();
        items.removeElementAt(items.size() - 1);
        return top;
    }

    public final long popLong() throws VMException {
        if (!isLongOnTop()) {
            throw new VMException(924);
        }
        return ((Long) popObject()).longValue();
    }

    public final byte[] popBytes() throws VMException {
        if (!isDataOnTop()) {
            throw new VMException(924);
        }
        return (byte[]) popObject();
    }

    public final String popString() throws VMException {
        return new String(popBytes());
    }

    public final int popInt() throws VMException {
        if (!isMarker()) {
            throw new VMException(924);
        }
        return ((Integer) popObject()).intValue();
    }

    public final boolean isLongOnTop() {
        return !items.isEmpty() && items.lastElement() instanceof Long;
    }

    public final boolean isDataOnTop() {
        return !items.isEmpty() && items.lastElement() instanceof byte[];
    }

    public final boolean isMarker() {
        return !items.isEmpty() && items.lastElement() instanceof Integer;
    }

    public final int depth() {
        return items.size();
    }
}
