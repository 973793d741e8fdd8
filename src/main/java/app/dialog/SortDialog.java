/*
 * Shows a single-choice sort dialog whose visible options depend on the tab, album-mode and
 * query-list flags in its arguments. onCreateDialog reads those arguments, hides the options that
 * don't apply and pre-checks the current order. It then attaches a listener that reports the
 * tapped order to the host activity stored in onAttach. A tap closes the dialog at once, so there
 * is no confirm step.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;


import app.json.SortOrder;
import app.json.Tab;

import com.ixrivan.imaiosdicomviewer.R;

import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

public class SortDialog extends DialogFragment {
    public interface SortDialogListener {
        void onSortChanged(final SortOrder sort);
    }

    /**
     * Host activity, assigned in onAttach; the radio listener uses it without a null check.
     */
    public SortDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // STUDIES is the tab that keeps the date and modality options, and CUSTOM is the fallback
        // order whenever no usable order is given.
        final Tab defaultTab = Tab.STUDIES;
        final SortOrder defaultSort = SortOrder.CUSTOM;

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_sort, null);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupSort);
        RadioButton dateAdd = view.findViewById(R.id.radioButtonSortDateAdd);
        RadioButton dateStudy = view.findViewById(R.id.radioButtonSortDateStudy);
        RadioButton modality = view.findViewById(R.id.radioButtonSortModality);
        RadioButton name = view.findViewById(R.id.radioButtonSortName);
        RadioButton custom = view.findViewById(R.id.radioButtonSortCustom);
        RadioButton dateCreation = view.findViewById(R.id.radioButtonSortDateCreation);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // getArguments() is dereferenced directly, so the dialog must be created with an arguments
        // Bundle. Absent keys fall back to CUSTOM's code, STUDIES' id and false.
        SortOrder currentSort = SortOrder.fromCode(getArguments().getInt("currentSort", defaultSort.code));
        Tab currentTab = Tab.fromId(getArguments().getInt("tabChoice", defaultTab.id));
        boolean currentAlbumMode = getArguments().getBoolean("albumMode", false);
        // For a query list, Custom and Date added are hidden and the initial order is reset to
        // defaultSort, whatever currentSort was.
        if (getArguments().getBoolean("queryList", false)) {
            custom.setVisibility(View.GONE);
            dateAdd.setVisibility(View.GONE);
            currentSort = defaultSort;
        }
        // Outside the studies tab and not in album mode, the three study-specific options are
        // hidden; otherwise creation date is hidden. For example, the studies tab with queryList
        // true leaves date study, modality and name visible.
        if ((!(currentTab == defaultTab)) && (!currentAlbumMode)) {
            dateAdd.setVisibility(View.GONE);
            dateStudy.setVisibility(View.GONE);
            modality.setVisibility(View.GONE);
        } else {
            dateCreation.setVisibility(View.GONE);
        }

        // Falls back to CUSTOM because a switch on a null enum would throw.
        if (currentSort == null) {
            currentSort = defaultSort;
        }
        // The preset is checked before the change listener is attached below, so it neither
        // reports a sort change nor closes the dialog.
        switch (currentSort) {
            case DATE_ADD:
                dateAdd.setChecked(true);
                break;
            case DATE_STUDY:
                dateStudy.setChecked(true);
                break;
            case MODALITY:
                modality.setChecked(true);
                break;
            case NAME:
                name.setChecked(true);
                break;
            case CUSTOM:
                custom.setChecked(true);
                break;
            case CREATION:
                dateCreation.setChecked(true);
                break;
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any tap reports the chosen order and then calls getDialog().cancel(). An unmatched id
                // reports nothing but still reaches the cancel.
                switch (checkedId) {
                    case R.id.radioButtonSortDateAdd:
                        listener.onSortChanged(SortOrder.DATE_ADD);
                        break;
                    case R.id.radioButtonSortDateStudy:
                        listener.onSortChanged(SortOrder.DATE_STUDY);
                        break;
                    case R.id.radioButtonSortModality:
                        listener.onSortChanged(SortOrder.MODALITY);
                        break;
                    case R.id.radioButtonSortName:
                        listener.onSortChanged(SortOrder.NAME);
                        break;
                    case R.id.radioButtonSortCustom:
                        listener.onSortChanged(SortOrder.CUSTOM);
                        break;
                    case R.id.radioButtonSortDateCreation:
                        listener.onSortChanged(SortOrder.CREATION);
                        break;
                }
                getDialog().cancel();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * The cast here makes a host that lacks SortDialogListener fail at attach time rather than on
     * the first tap.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SortDialogListener so we can send events to the host
            listener = (SortDialog.SortDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement SortDialogListener");
        }
    }
}
