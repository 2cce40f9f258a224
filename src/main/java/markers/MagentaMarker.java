/*
 * Empty abstract class that declares no fields and no methods.
 */
package markers;

public abstract class MagentaMarker {
}
