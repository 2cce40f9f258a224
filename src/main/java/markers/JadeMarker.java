/*
 * Empty abstract class with no members and no explicit constructor.
 */
package markers;

public abstract class JadeMarker {
}
