/*
 * Holds one layout cell's state as a mutable record, set through the constructor and then read or
 * changed directly through its public fields.
 */
package app.layout;

import app.image.Series;

public class CellSettings {
    public int id;
    public Series kind;
    public boolean selected;
    public int count;
    public ElementColor color;
    public boolean visible;
    public boolean enabled;

    /**
     * The constructor leaves this null, so readers must allow for it being unset.
     */
    public Boolean locked;

    public CellSettings(int id, Series kind, boolean selected, int count, ElementColor color, boolean visible, boolean enabled) {
        this.id = id;
        this.kind = kind;
        this.selected = selected;
        this.count = count;
        this.color = color;
        this.visible = visible;
        this.enabled = enabled;
    }

}
