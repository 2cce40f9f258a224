/*
 * Empty abstract class that defines no fields, methods or constructors.
 */
package markers;

public abstract class EmeraldMarker {
}
