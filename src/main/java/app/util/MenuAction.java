/*
 * Names the radial menu's actions together with the labels their items carry; fromLabel maps a
 * label back by a linear scan.
 */
package app.util;

/**
 * Actions of the radial menu. RadialMenuView switches on the ordinal: keep this order.
 * code is the item's label, mapped back by fromLabel.
 */
public enum MenuAction {
    LIST("list"),
    RULER("ruler"),
    PROTRACTOR("protractor"),
    CONTRAST_LUMINOSITY("contrast_luminosity"),
    ANNOTATION("annotation"),
    RESET("reset"),
    CROSS_REF("cross_ref"),
    MPR("mpr"),
    LINK_VIEW("link_view");

    public final String code;

    MenuAction(String code) {
        this.code = code;
    }

    /**
     * Returns null for a label no action has.
     */
    public static MenuAction fromLabel(String label) {
        for (MenuAction action : values()) {
            // code.equals(label) lets a null label simply match nothing, so null is returned.
            if (action.code.equals(label)) return action;
        }
        return null;
    }
}
