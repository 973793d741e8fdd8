/*
 * A click on a study row flips that row's CheckBox, so the whole row acts as a toggle, and any
 * checked-change listener on the box fires.
 */
package app.pacs.query;

import android.view.View;
import android.widget.CheckBox;

public class ToggleClickListener implements View.OnClickListener {

    public final StudyPacsAdapter.StudyPacsViewHolder holder;

    public ToggleClickListener(StudyPacsAdapter adapter, StudyPacsAdapter.StudyPacsViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        CheckBox checkBox = this.holder.checkBox;
        checkBox.setChecked(!checkBox.isChecked());
    }
}
