/*
 * Window presets for image display: each constant holds a label resource, a window level and
 * width, and a selectable flag. DEFAULT and DYNAMIC store -1 for both numbers. The two static
 * methods build lists in declaration order and drop DYNAMIC when mpr is true.
 */
package app.navigation;

import com.ixrivan.imaiosdicomviewer.R;
import java.util.ArrayList;
import java.util.List;


public enum Preset {

    /**
     * The click listener never applies the -1 values of these two constants: DEFAULT takes each
     * slice's own window and DYNAMIC resets the window.
     */
    DEFAULT(R.string.preset_default, -1, -1, true),
    DYNAMIC(R.string.preset_dynamic, -1, -1, true),
    LUNGS(R.string.preset_lungs, -700, 1400, false),
    BONE(R.string.preset_bone, 300, 1500, false),
    BRAIN(R.string.preset_brain, 50, 100, false),
    ABDOMEN(R.string.preset_abdomen, 40, 350, false);

    public int labelRes;
    public int level;
    public int width;

    public boolean selectable;

    Preset(int labelRes, int level, int width, boolean selectable) {
        this.labelRes = labelRes;
        this.level = level;
        this.width = width;
        this.selectable = selectable;
    }

    /**
     * Returns every preset except DYNAMIC when mpr is true, for example five entries instead of
     * six.
     */
    public static List<Preset> getVisiblePresets(boolean mpr) {
        List<Preset> presets = new ArrayList<>();
        for (Preset preset : Preset.values()) {
            if (mpr && (preset == Preset.DYNAMIC)) {
                continue;
            }
            presets.add(preset);
        }
        return presets;
    }

    /**
     * Applies the same mpr filter, then keeps only selectable presets: DEFAULT alone when mpr is
     * true, DEFAULT and DYNAMIC otherwise.
     */
    public static List<Preset> getSelectablePresets(boolean mpr) {
        List<Preset> presets = new ArrayList<>();
        for (Preset preset : Preset.values()) {
            if (mpr && (preset == Preset.DYNAMIC)) {
                continue;
            }
            if (preset.selectable) {
                presets.add(preset);
            }
        }
        return presets;
    }

}
