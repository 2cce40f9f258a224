/*
 * Empty abstract class with no members; only a subclass could ever be instantiated.
 */
package markers;

public abstract class CrimsonMarker {
}
