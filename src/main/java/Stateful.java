/**
 * Reports a numeric state plus readiness and visibility flags.
 */
public interface Stateful {
    int getState();

    boolean isReady();

    boolean isVisible();
}
