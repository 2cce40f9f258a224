/*
 * Empty abstract class: it holds no state and cannot be instantiated directly.
 */
package markers;

public abstract class AzureMarker {
}
