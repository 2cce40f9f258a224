/*
 * Declares an abstract class with no members and no state.
 */
package markers;

public abstract class TealMarker {
}
