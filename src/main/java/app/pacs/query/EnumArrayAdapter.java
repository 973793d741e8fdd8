/*
 * Spinner adapter that lists DateRangeOption values by their localized label, showing either the
 * selectable subset or the full set. The ArrayAdapter base is given no items, so getCount and
 * getItem are overridden to read the modalities list. Both row methods let the base inflate or
 * reuse the TextView, then replace its text and style. setShowAll swaps the backing list and asks
 * the spinner to redraw.
 */
package app.pacs.query;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import app.util.DisplayUtils;

public class EnumArrayAdapter extends ArrayAdapter {

    public Context context;
    public List<DateRangeOption> modalities;

    public EnumArrayAdapter(Context context,
                            int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        this.modalities = DateRangeOption.getSelectableOptions();
    }

    public void setShowAll(boolean showAll) {
        // A position is an index into whichever list is current, so after a switch the same
        // position can name a different option.
        this.modalities = showAll
                ? Arrays.asList(DateRangeOption.values())
                : DateRangeOption.getSelectableOptions();
        notifyDataSetChanged();
    }

    public int getCount(){
        return modalities.size();
    }

    @Override
    public Object getItem(int i){
        return modalities.get(i);
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The base getView, not getDropDownView, builds this row, so open and closed rows use one
        // layout and look alike.
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setTextColor(Color.BLACK);
        text.setText(context.getResources().getString(modalities.get(position).labelRes));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        int px = DisplayUtils.dpToPx(12, context.getResources());
        text.setPadding(px,px,px,px);
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setTextColor(Color.BLACK);
        text.setText(context.getResources().getString(modalities.get(position).labelRes));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        int px = DisplayUtils.dpToPx(12, context.getResources());
        text.setPadding(px,px,px,px);
        return text;
    }

}
