/*
 * Declares an abstract class with no fields, methods or explicit constructors.
 */
package markers;

public abstract class RubyMarker {
}
