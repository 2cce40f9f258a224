/*
 * Empty abstract class with no fields or methods; it cannot be instantiated directly.
 */
package models;

public abstract class SlateModel {
}
