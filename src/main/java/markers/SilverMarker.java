/*
 * Empty abstract class whose body declares no members at all.
 */
package markers;

public abstract class SilverMarker {
}
