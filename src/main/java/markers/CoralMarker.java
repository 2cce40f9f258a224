/*
 * Declares an abstract class with no members, so it carries no state.
 */
package markers;

public abstract class CoralMarker {
}
