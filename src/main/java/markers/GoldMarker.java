/*
 * Declares an abstract class with no members; it cannot be instantiated directly.
 */
package markers;

public abstract class GoldMarker {
}
