/*
 * Lists the date-range presets for a study query, each tied to a string resource for its label.
 */
package app.pacs.query;

import com.ixrivan.imaiosdicomviewer.R;

import java.util.ArrayList;
import java.util.List;

public enum DateRangeOption {
    ANY_DATE(R.string.any_date),
    TODAY(R.string.today),
    YESTERDAY(R.string.yesterday),
    LAST_WEEK(R.string.last_week),
    LAST_MONTH(R.string.last_month),
    SELECT_RANGE(R.string.select_range);

    public int labelRes;

    DateRangeOption(int labelResource) {
        this.labelRes = labelResource;
    }

    /**
     * Builds a new list on each call with every option except SELECT_RANGE, in declaration order:
     * the five entries from ANY_DATE to LAST_MONTH.
     */
    public static List<DateRangeOption> getSelectableOptions() {
        final List<DateRangeOption> selectableOptions = new ArrayList<>();
        for (DateRangeOption option : DateRangeOption.values()) {
            if (option != SELECT_RANGE) {
                selectableOptions.add(option);
            }
        }
        return selectableOptions;
    }
}
