/*
 * Declares an abstract class with an empty body and no state.
 */
package markers;

public abstract class CyanMarker {
}
