/**
 * Adds no members; it only narrows the ResultHandler type.
 */
public interface UiCallback extends ResultHandler {
}
