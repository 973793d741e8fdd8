/*
 * Contract for a switch item: its position in the row, its checked state, and its on and off icon
 * resources.
 */
package app.navigation;

public interface SwitchItem {

    int getPosition();

    void setChecked(boolean checked);

    boolean isChecked();

    int getOnIcon();

    int getOffIcon();

}
