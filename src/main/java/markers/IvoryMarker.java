/*
 * Declares an abstract class whose body is empty, so it holds no state.
 */
package markers;

public abstract class IvoryMarker {
}
