/*
 * Declares an empty abstract class with no fields, methods or explicit constructors.
 */
package markers;

public abstract class AmberMarker {
}
