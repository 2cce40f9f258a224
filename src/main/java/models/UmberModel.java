/*
 * Declares an abstract class with an empty body, holding no state.
 */
package models;

public abstract class UmberModel {
}
