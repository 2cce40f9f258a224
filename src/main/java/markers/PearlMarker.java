/*
 * Empty abstract class; it has no state and cannot be instantiated directly.
 */
package markers;

public abstract class PearlMarker {
}
