/*
 * Two values naming the home tab: FAVORITES or NEARBY.
 */
package app.transfer;

public enum HomeTab {
    FAVORITES,
    NEARBY
}
