/*
 * Click handler that flips one given CheckBox, so tapping the surrounding view acts like tapping
 * the box.
 */
package app.pacs.query;

import android.view.View;
import android.widget.CheckBox;

public class ModalityToggleListener implements View.OnClickListener {

    public final CheckBox checkBox;

    public ModalityToggleListener(ModalitySpinnerAdapter adapter, CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        checkBox.setChecked(!checkBox.isChecked());
    }
}
