/*
 * Spinner adapter for DateFormatType items, and the ArrayAdapter base is given the same list.
 * getCount and getItem read that list. Both row methods let the base inflate or reuse the
 * TextView, then overwrite its text, black color, 18 sp size and padding, so open and closed rows
 * look the same.
 */
package app.pacs.query;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.DisplayUtils;

/**
 * Each DateFormatType is rendered by its displayFormat field, not its toString.
 */
public class TextArrayAdapter extends ArrayAdapter {

    public Context context;
    public List<DateFormatType> items;

    public TextArrayAdapter(Context context, int textViewResourceId,
                                List items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int i){
        return items.get(i);
    }

    @Override
    public long getItemId(int i){
        // The item id is just the position, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // super.getView, not getDropDownView, builds the drop-down row, so it uses the same layout
        // resource as the closed spinner.
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setTextColor(Color.BLACK);
        text.setText(items.get(position).displayFormat);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        // 12 dp, in pixels, is used as the padding on all four sides.
        int px = DisplayUtils.dpToPx(12, context.getResources());
        text.setPadding(px,px,px,px);
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setTextColor(Color.BLACK);
        text.setText(items.get(position).displayFormat);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        int px = DisplayUtils.dpToPx(12, context.getResources());
        text.setPadding(px,px,px,px);
        return text;
    }

}
