/*
 * Declares an abstract class with no members; only subclasses could be instantiated.
 */
package markers;

public abstract class LimeMarker {
}
