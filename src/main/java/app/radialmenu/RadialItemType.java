/*
 * Three item kinds; RadialItem's constructor accepts one but does not store it.
 */
package app.radialmenu;

public enum RadialItemType {
    BUTTON,
    SWITCH,
    FOLDER,
}
