/*
 * Opens the image number dialog when the view is clicked, handing the dialog the cell this
 * listener was built with.
 */
package app.ui.touch;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.layout.CellFragment;
import app.viewer.dialog.ImageNumberDialog;

import androidx.fragment.app.FragmentManager;

public class ImageNumberClickListener implements View.OnClickListener {

    public CellFragment viewer;

    public ImageNumberClickListener(CellFragment viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = this.viewer;

        if (fragment == null) {
            return;
        }

        // A fragment that is not attached to a manager yields null here, and then the click does
        // nothing.
        FragmentManager fragmentManager = fragment.getFragmentManager();

        if (fragmentManager == null) {
            return;
        }

        ImageNumberDialog dialog = new ImageNumberDialog();
        // viewer must be set before show(), because the dialog reads it while building its view.
        dialog.viewer = this.viewer;

        dialog.show(fragmentManager, "DialogChangeImgNumber");
    }
}
