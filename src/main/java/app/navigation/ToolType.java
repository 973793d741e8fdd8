/*
 * Defines the viewer tools with their switch positions and their active and inactive icons. The
 * checked flag lives on each enum constant, so one value is shared by every user of the enum in
 * the process and stays set until setChecked changes it again.
 */
package app.navigation;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * The viewer's tools. code is the 1-based position in the tools switch; the viewer switches on
 * the ordinal, so keep this order. RULER and PROTRACTOR are switched off with the annotations.
 */
public enum ToolType implements SwitchItem {
    LIST(1, R.drawable.layers, R.drawable.layers_inactive),
    CONTRAST_LUMINOSITY(2, R.drawable.screen_brightness, R.drawable.screen_brightness_inactive),
    RULER(3, R.drawable.ruler, R.drawable.ruler_inactive),
    PROTRACTOR(4, R.drawable.protractor, R.drawable.protractor_inactive);

    public final int code;
    private final int onIcon;
    private final int offIcon;
    /**
     * Starts true, so every tool shows its on icon until it is switched off.
     */
    private boolean checked = true;

    ToolType(int code, int onIcon, int offIcon) {
        this.code = code;
        this.onIcon = onIcon;
        this.offIcon = offIcon;
    }

    /**
     * Returns null for a code no tool has.
     */
    public static ToolType fromCode(int code) {
        // Scans the four constants in order. For example, code 3 gives RULER, and 0 or 5 gives
        // null.
        for (ToolType tool : values()) {
            if (tool.code == code) return tool;
        }
        return null;
    }

    @Override
    public int getPosition() {
        return code;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int getOnIcon() {
        return onIcon;
    }

    @Override
    public int getOffIcon() {
        return offIcon;
    }
}
