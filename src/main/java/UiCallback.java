/**
 * Adds no members; it only narrows the Handler type.
 */
public interface UiCallback extends Handler {
}
