/**
 * An object which can be checked to see if it is ready.
 *
 */
 public interface Checkable
 {
    /**
     * returns true when the object is ready
     */
    boolean isReady();
 }
