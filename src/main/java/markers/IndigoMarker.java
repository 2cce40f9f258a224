/*
 * Empty abstract class carrying no state and declaring no behaviour.
 */
package markers;

public abstract class IndigoMarker {
}
