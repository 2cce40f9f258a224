/*
 * Declares an abstract class with an empty body and no behaviour.
 */
package markers;

public abstract class OliveMarker {
}
