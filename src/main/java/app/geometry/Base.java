/*
 * Empty base type with no state or behaviour.
 */
package app.geometry;

public class Base {

}
