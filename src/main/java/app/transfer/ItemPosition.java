/*
 * Four places an item can hold in a sequence: alone, first, middle or last.
 */
package app.transfer;

public enum ItemPosition {
    SINGLE,
    FIRST,
    MIDDLE,
    LAST
}
